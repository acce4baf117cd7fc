/*
 * Shows the launch screen while Mobile Keys application startup runs, then reports success to the
 * hosting activity. onAttach captures the host as MobileKeysApiFacade, and this must come before
 * onActivityCreated, because that is where startup is first requested through the facade. The
 * fragment passes itself as the callback, so completion arrives in
 * handleMobileKeysTransactionCompleted and failure in handleMobileKeysTransactionFailed.
 */
package com.mellarel.app.pacific;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

public class StartupFragment extends Fragment implements MobileKeysCallback
{
    private static final String TAG = StartupFragment.class.getName();
    private MobileKeysApiFacade mobileKeysApiFacade;

    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);
        // A host that does not implement MobileKeysApiFacade is rejected at attach time with
        // IllegalArgumentException, so the facade is non-null in every later callback.
        if (context instanceof MobileKeysApiFacade)
        {
            mobileKeysApiFacade = (MobileKeysApiFacade) context;
        }
        else
        {
            throw new IllegalArgumentException(
                "Error: attaching to context that doesn't implement MobileKeysApiFacade");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.launch_screen, container, false); 
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        // Nothing to do.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Startup is requested once, here, so the view exists for a failure to attach the retry
        // listener to.
        mobileKeysStartup();
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        getActivity();
    }

    private void mobileKeysStartup() 
    {
        mobileKeysApiFacade.getMobileKeys().applicationStartup(this);
    }

    @Override
    public void handleMobileKeysTransactionCompleted() 
    {
        mobileKeysApiFacade.onStartUpComplete();
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException ex) 
    {
        // Failure is logged, and a tap on the launch screen requests startup again; the host
        // hears of it only through onStartUpComplete once a retry succeeds.
        Log.e(TAG, "Application startup failed: " + ex.getErrorCode() , ex);
        View view = getView();
        // getView returns null once the view has been destroyed, and in that case no retry
        // listener is set.
        if (view != null)
        {
            view.setOnClickListener(mobileKeysStartupFailedRetryListener);
        }
    }

    /**
     * One listener instance is shared across failures; each tap issues a new startup request,
     * again with this fragment as the callback.
     */
    private final View.OnClickListener mobileKeysStartupFailedRetryListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            mobileKeysStartup();
        }
    };
}
