/*
 * Starts two seed sources on their own threads, blocks until two callbacks arrive, then joins
 * eight bytes from each source into a 16-byte key. Either callback counts down the shared latch,
 * so any two calls release the wait, whichever source makes them.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class KeySeedCollector implements SeedListener {
   private CountDownLatch latch;
    private ComputeTask firstSource;
    private SecondSeedSource secondSource;
   private byte[] derivedKey = new byte[32];

   @Override
   public void onSeedChunk(final int chunkIndex, final byte[] chunk) {
      this.latch.countDown();
   }

   /**
    * When context is null, returns a fresh 16-byte array without starting any threads; otherwise
    * context is not used here.
    */
   byte[] deriveKey(final Context context) {
      byte[] keyBytes = new byte[16];
      if(context == null) {
         return keyBytes;
      } else {
         this.latch = new CountDownLatch(2);
          this.firstSource = new ComputeTask();
          this.secondSource = new SecondSeedSource();
          // Both hooks are assigned through the class, so every collector shares them, and a later
          // deriveKey call takes over the callbacks.
          ComputeTask.sink = this;
          Thread firstThread = new Thread(this.firstSource);
         firstThread.start();
          SecondSeedSource.listener = this;
          Thread secondThread = new Thread(this.secondSource);
         secondThread.start();

         try {
            // After an interruption no key is built: the interrupt is kept and the wait fails.
            this.latch.await();
         } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interruptedException);
         }

         // The key is bytes 0..7 of the first source's buffer followed by bytes 0..7 of the second
         // source's data.
         this.derivedKey = ByteUtils.concat(ByteUtils.copyRange(this.firstSource.buffer, 0, 8), ByteUtils.copyRange(this.secondSource.data, 0, 8));
         keyBytes = ByteUtils.copyRange(this.derivedKey, 0, 16);
         return keyBytes;
      }
   }

   @Override
   public void onSeedComplete(final int completedIndex, final byte[] source) {
      this.latch.countDown();
   }
}
