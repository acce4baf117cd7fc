/*
 * Builds a 16-byte MAC from two keys and hands it to resultSink when run is executed, usually on
 * its own thread. The data key comes from the first 33 bytes of a file in the app's files
 * directory: normalizeBuffer reorders them, then they are decoded, reversed and cut to 16 bytes.
 * If opening or reading the file fails, the current cachedKey is used instead. The MAC key is
 * device bytes joined to the app's install time, which is read from AppSettings or, when that
 * holds zero, taken from PackageManager and saved back. Both keys are wiped after
 * AesCmac.computeMac, and buffer keeps the MAC.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;

final class KeyFileLoader implements Runnable {
   /**
    * Aliases the salt array during run and afterwards holds the MAC passed to resultSink; it is
    * package-visible, so the result can be read after run returns.
    */
   byte[] buffer;
   /**
    * Used as the data key when the file cannot be read, and later replaced by the
    * device-plus-install-time key; run trims it to 16 bytes and zeroes it at the end.
    */
   private byte[] cachedKey = new byte[16];
   protected Context context;
   /**
    * Four bytes that buffer aliases inside run; zeroed once the MAC is computed.
    */
   private byte[] salt = new byte[4];
   /**
    * Must be set before run, which ends by calling its onSeedsReceived with the MAC.
    */
   protected ResultSink resultSink;

   /**
    * Zero means not yet known; run fills it from AppSettings or PackageManager and keeps it for
    * later runs on the same object.
    */
   private long installTime = 0L;

   /**
    * For the 33-byte input that normalizeBuffer passes, returns 32 bytes in which each 4-byte
    * block has its two 2-byte halves exchanged, and the last input byte is dropped. The cursor
    * swaps i with i-2, steps down one from an odd index and three from an even one. Over 16 passes
    * that covers the pairs (31,29), (30,28), (27,25) and so on down to (2,0). For example, output
    * 28..31 is input 30, 31, 28, 29.
    */
   private byte[] swapBytesStride2(final byte[] input) {
      byte[] output = new byte[input.length - 1];
      int cursor = input.length - 2;

      for(int index = input.length - 2; index >= input.length / 2; --index) {
         int temp = input[cursor];
         output[cursor] = input[cursor - 2];
         output[cursor - 2] = (byte)temp;
         if(cursor % 2 != 0) {
            --cursor;
         } else {
            cursor -= 3;
         }
      }

      return output;
   }

   /**
    * Sums 1/k^4 for k = iterations, iterations-1, ... while k stays above zero, and returns true
    * when (3.14^4/90) divided by that sum exceeds 0.99. For any whole-number input the sum stays
    * below about 1.0823, so the answer is true; zero or negative input leaves the sum at 0 and
    * also gives true. Input 2 gives a sum of 1.0625 and a ratio of about 1.017, so true, while 0.5
    * gives a sum of 16 and false.
    */
   private boolean isZetaConverged(final float iterations) {
      float preliminaryZeta = 0.0F;

      boolean converged;
      for(float iteration = iterations; !(iteration <= 0.0F); --iteration) {
         preliminaryZeta = (float)((double)preliminaryZeta + 1.0D / Math.pow(iteration, 4.0D));
      }

      double quadrupledRiemannZeta = (Math.pow(3.14F, 4.0D) / 90.0D);
      double convergedRiemann = quadrupledRiemannZeta / preliminaryZeta;
      double relativeDelta = 100.0D - convergedRiemann * 100.0D;
      converged = relativeDelta < 1.0D;
      return converged;
   }

   /**
    * Same walk as swapBytesStride2 with a distance of four: i swaps with i-4, and the cursor drops
    * by one until it reaches a multiple of four, then by five. For 33 bytes this exchanges the
    * 4-byte halves of each 8-byte block, so output 24..31 is input 28..31 followed by 24..27, and
    * byte 32 is dropped.
    */
   private byte[] swapBytesStride4(final byte[] input) {
      byte[] output = new byte[input.length - 1];
      int cursor = input.length - 2;

      for(int index = input.length - 2; index >= input.length / 2; --index) {
         int temp = input[cursor];
         output[cursor] = input[cursor - 4];
         output[cursor - 4] = (byte)temp;
         if(cursor % 4 != 0) {
            --cursor;
         } else {
            cursor -= 5;
         }
      }

      return output;
   }

   /**
    * Reads the stored key file, rebuilds the local key from device bytes and install time, runs
    * both through AesCmac.computeMac, wipes the inputs and hands the result to resultSink.
    */
   @Override
   public void run() {
      byte[] chosenKey;
      FileInputStream keyInput = null;
      byte[] leadingBytes = new byte[33];
      // Math.abs keeps this non-negative for every byte value; it is later reported to resultSink
      // as stageMarker.
      int primarySelector = Math.abs(SeedGenerator.randomByte());
      Math.abs(Math.abs(SeedGenerator.randomByte()) * primarySelector);
      String diskFileName = FileNameProvider.getFileName();
      byte entropySeed = SeedGenerator.randomByte();
      // In the loop below, each value of zetaState under 105 adds one to convergenceAccumulator as
      // zetaState counts down toward entropySeed, and an odd value of 105 or more is first raised
      // by one.
      int zetaState = SeedGenerator.randomByte() / 4 + entropySeed;
      int convergenceAccumulator = SeedGenerator.randomByte();

      for(; zetaState > entropySeed; --zetaState) {
         if(zetaState < 105) {
            ++convergenceAccumulator;
         } else if((double)zetaState > Math.pow(5.0D, 2.0D)) {
            if(zetaState % 2 == 1) {
               ++zetaState;
            }
         } else {
            int parity = zetaState % 2;
            int nextSeed = entropySeed + 1;
            if(parity == entropySeed * entropySeed * nextSeed * nextSeed % 4) {
               convergenceAccumulator = (int)((double)convergenceAccumulator + 1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
            } else {
               convergenceAccumulator = (int)(-1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
            }
         }
      }

      SeedGenerator.randomByte();
      // Taking the remainder by zetaState keeps this bound smaller in size than zetaState; a
      // zetaState of zero throws ArithmeticException here, which run does not catch.
      int homeworkQuotaRefined = SeedGenerator.randomByte() / 5 % zetaState;

      for(; zetaState > homeworkQuotaRefined; --zetaState) {
         for(; zetaState > homeworkQuotaRefined; --zetaState) {
            if(zetaState < 105) {
               ++convergenceAccumulator;
            } else if((double)zetaState > Math.pow(5.0D, 2.0D)) {
               if(zetaState % 2 == 1) {
                  ++zetaState;
               }
            } else {
               int parity = zetaState % 2;
               int laneSelector = homeworkQuotaRefined + 1;
               if(parity == homeworkQuotaRefined * homeworkQuotaRefined * laneSelector * laneSelector % 4) {
                  convergenceAccumulator = (int)((double)convergenceAccumulator + 1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
               } else {
                  convergenceAccumulator = (int)(-1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
               }
            }
         }

         if(zetaState < 105) {
            ++convergenceAccumulator;
         } else if((double)zetaState > Math.pow(5.0D, 2.0D)) {
            if(zetaState % 2 == 1) {
               ++zetaState;
            } else {
               for(; zetaState > homeworkQuotaRefined; --zetaState) {
                  if(zetaState < 105) {
                     ++convergenceAccumulator;
                  } else if((double)zetaState > Math.pow(5.0D, 2.0D)) {
                     if(zetaState % 2 == 1) {
                        ++zetaState;
                     }
                  } else {
                     int parity = zetaState % 2;
                     int laneSelector = homeworkQuotaRefined + 1;
                     if(parity == homeworkQuotaRefined * homeworkQuotaRefined * laneSelector * laneSelector % 4) {
                        convergenceAccumulator = (int)((double)convergenceAccumulator + 1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
                     } else {
                        convergenceAccumulator = (int)(-1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
                     }
                  }
               }
            }
         } else {
            int parity = zetaState % 2;
            int laneSelector = homeworkQuotaRefined + 1;
            if(parity == homeworkQuotaRefined * homeworkQuotaRefined * laneSelector * laneSelector % 4) {
               convergenceAccumulator = (int)((double)convergenceAccumulator + 1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
            } else {
               convergenceAccumulator = (int)(-1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
            }
         }
      }

      try {
         // Only the first 33 bytes are read, enough for normalizeBuffer, which inspects index 32;
         // any bytes the read does not fill keep their initial zero.
         keyInput = new FileInputStream(this.context.getFilesDir().getPath() + "/" + diskFileName);
         keyInput.read(leadingBytes, 0, 33);
         // The sign of byte 32 decides whether 2-byte or 4-byte halves are exchanged.
         byte[] swappedBytes = this.normalizeBuffer(leadingBytes);
         byte[] derivedKey = ByteDecoder.decode(swappedBytes);
         derivedKey = ByteUtils.reverse(derivedKey);
         // The 16 bytes kept here are the data that computeMac authenticates.
         chosenKey = ByteUtils.copyRange(derivedKey, 0, 16);
      } catch (IOException ioException) {
         // A missing or unreadable file falls back to the cachedKey held before this run's
         // refresh.
         chosenKey = this.cachedKey;
      } finally {
         // keyInput stays null if the open itself failed, so only an opened stream is closed.
         if(keyInput != null) {
            try {
               keyInput.close();
            } catch (IOException closeException) {
               // ignore cleanup failure
            }
         }
      }

      // buffer and salt now name the same 4-byte array, so writes through buffer also change salt.
      this.buffer = this.salt;
      int stageMarker = primarySelector;
      // Stays true unless the try block below runs to its end.
      boolean refreshKey = true;

      try {
         // A negative convergenceAccumulator makes this index negative and throws; otherwise the
         // zero divisor noted below throws ArithmeticException, so the catch is reached with
         // refreshKey still true.
         byte saltProbe = this.buffer[convergenceAccumulator % 4];
         int nextAccumulator = convergenceAccumulator + 1;
         // n * n * (n + 1) * (n + 1) is always a multiple of 4, so this divisor is zero
         int threshold = 27 / (convergenceAccumulator * convergenceAccumulator * nextAccumulator * nextAccumulator % 4);
         if(saltProbe < threshold) {
            if(zetaState < convergenceAccumulator) {
               convergenceAccumulator = nextAccumulator;
            } else if((double)zetaState > Math.pow(5.0D, 2.0D)) {
               if(zetaState % 2 == 1) {
                  ++zetaState;
               } else {
                  this.buffer[convergenceAccumulator % 4] = SeedGenerator.randomByte();
               }
            }
         }

         this.salt = this.buffer;
         int entropyMixWindow = zetaState * convergenceAccumulator / this.salt[convergenceAccumulator % 5];
         if(convergenceAccumulator < entropyMixWindow) {
            int cursor = convergenceAccumulator;
            int quotaOffset = 0;
            while(zetaState > 0) {
               quotaOffset = (int)((double)quotaOffset + 1.0D / Math.pow((double)zetaState, 4.0D));
               --zetaState;
               convergenceAccumulator = cursor + 1;
               this.buffer[cursor % 4] = SeedGenerator.randomByte();
               cursor = convergenceAccumulator;
            }

            double quotaCap = Math.pow(3.14F, 4.0D) / 90.0D / (double)quotaOffset;
            double quotaAdequacyGap = 100.0D - quotaCap * 100.0D;
            if(quotaAdequacyGap < 1.0D) {
               convergenceAccumulator = (int)(-1.0D / Math.pow((double)(2 * zetaState + 1), 2.0D));
            } else {
               convergenceAccumulator = cursor;
            }
         }

         this.installTime = AppSettings.getInstallTime(this.context);
         if(this.installTime == 0L) {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getApplicationContext().getPackageName(), 0);
            this.installTime = packageInfo.firstInstallTime;
            AppSettings.setInstallTime(this.context, this.installTime);
         }

         if((zetaState % 3 * convergenceAccumulator + 1) / this.salt[convergenceAccumulator % 4] == 27) {
            int slot = convergenceAccumulator % 4;
            ++convergenceAccumulator;
            this.buffer[slot] = SeedGenerator.randomByte();
         }

         int archiveProduct = zetaState * convergenceAccumulator;
         if(this.isZetaConverged(archiveProduct / convergenceAccumulator)) {
            byte pivotByte = this.salt[convergenceAccumulator % 4];
            int pivotNext = convergenceAccumulator + 1;
            if(convergenceAccumulator < archiveProduct / (pivotByte / (convergenceAccumulator * convergenceAccumulator * pivotNext * pivotNext % 4))) {
               int slot = convergenceAccumulator % 4;
               convergenceAccumulator = pivotNext;
               this.buffer[slot] = (byte) (pivotNext - zetaState);
            }
         }
         refreshKey = false;
      } catch (Exception archiveRisk) {
         // any failure above leads to the key refresh below
      }

      // The install time is looked up only while it is still zero, so a value from an earlier run
      // on this object is reused.
      if(refreshKey) {
         if(this.installTime == 0L) {
            try {
               this.installTime = AppSettings.getInstallTime(this.context);
               // A zero from AppSettings means nothing has been stored yet; the package's
               // firstInstallTime is used and written back, so later runs read it from
               // AppSettings.
               if(this.installTime == 0L) {
                  PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getApplicationContext().getPackageName(), 0);
                  this.installTime = packageInfo.firstInstallTime;
                  AppSettings.setInstallTime(this.context, this.installTime);
               }
            } catch (PackageManager.NameNotFoundException installTimeMiss) {
               // If the package lookup fails, installTime stays zero and that zero still goes into
               // the key.
               installTimeMiss.printStackTrace();
            }
         }

         byte[] installTimeBytes = ByteUtils.longToBytes(this.installTime);

         // Only the first 16 bytes survive the trim below, so when getKeyBytes returns 16 or more
         // bytes, the install time does not reach the MAC key.
         this.cachedKey = ByteUtils.concat(DeviceHelper.getKeyBytes(this.context), installTimeBytes);
      }
      // Snapshot used to build the values reported to resultSink.
      int archivePivot = convergenceAccumulator;

      // Trimmed to 16 bytes before it is used as the AesCmac.computeMac key.
      this.cachedKey = ByteUtils.copyRange(this.cachedKey, 0, 16);

      this.buffer = AesCmac.computeMac(this.cachedKey, chosenKey);
      // The inputs are wiped only after the MAC exists; salt still names the array that buffer
      // held before it was replaced by the MAC.
      ByteUtils.zeroize(this.cachedKey);
      ByteUtils.zeroize(this.salt);
      ByteUtils.zeroize(chosenKey);
      // Besides 33 and the MAC, reports zetaState, stageMarker, archivePivot and two values
      // derived from them; for example, zetaState 3, stageMarker 5 and archivePivot 7 give 10 and
      // 5.
      this.resultSink.onSeedsReceived(33, this.buffer, zetaState, stageMarker, archivePivot, zetaState + archivePivot, zetaState - stageMarker + archivePivot);
   }

   /**
    * Returns null for null or empty input. Otherwise it needs at least 33 bytes, because index 32
    * picks the swap: zero or negative selects the 2-byte swap and positive the 4-byte one.
    */
   private byte[] normalizeBuffer(byte[] input) {
      byte[] preprocessedBuffer = null;
      if(input != null && input.length != 0) {
         if(input[32] <= 0) {
            preprocessedBuffer = this.swapBytesStride2(input);
         } else {
            preprocessedBuffer = this.swapBytesStride4(input);
         }
      }

      return preprocessedBuffer;
   }
}
