/*
 * Fills a 16-byte buffer through a fixed chain of arithmetic, mixing random draws with values from
 * SeedGenerator helpers, and passes bytes 0 to 7 with the tag 11 to the static listener. run is
 * the only entry point: randomOffset, pickRandomByte and computeSeedByte supply its inputs, and
 * each run replaces the buffer field.
 */
package com.evrivo.developmentkit;

/**
 * Builds a 16-byte seed buffer and hands its first eight bytes to the {@link SeedListener}.
 * Package-private class.
 */
final class ComputeTask implements Runnable
{
    byte[] buffer;
    /**
     * Shared by every instance and not set in this class; it must be assigned before run, or the
     * final call throws NullPointerException.
     */
    static SeedListener sink;
    
    /**
     * Math.random() lies in [0, 1), so the remainder by 22 leaves it unchanged and the byte cast
     * drops the fraction of 6.x: every call returns 6.
     */
    byte randomOffset()
    {
        return (byte)(6 + Math.random() % 22);
    }
    
    /**
     * Each draw is (int)(2.449 + r * 4.690), so 2 to 7; draws repeat until first >= second, and
     * the result second + (a value below first) lies in 2 to 13.
     */
    private byte pickRandomByte()
    {
        int first;
        int second;
        
        do
        {
            first = (int)(Math.sqrt(6) + Math.random() * Math.sqrt(22));
            second = (int)(Math.sqrt(6) + Math.random() * Math.sqrt(22));
        } while (first < second);
        
        return (byte)(second + (int)(Math.random() * first));
    }
    
    /**
     * For m = 38 the float sum n is about 1.0823, so o is about 0.2 and the result is (int)(2.0823
     * * 3.0823 + 2) = 8; for m <= 0, n stays 0, o becomes negative infinity, and the result is 4.
     */
    private static byte computeSeedByte(int m)
    {
        float n = 0;
        for (int j = m; j > 0; j--)
        {
            n += 1.0 / Math.pow(j, 4);
        }
        double o = 100 - ((Math.pow(3.14, 4)) / 90) / n * 100;
        if (o > 1.0f)
        {
            return 0;
        }
        double p = (n + 1.0f) * (n + 2.0f) + 1 + 1;
        return (byte)p;
    }
    
    @Override
    public void run()
    {
        // randomOffset always gives 6, so base is 6 and product is 36.
        int base = Math.abs(randomOffset());
        int product = Math.abs(Math.abs(randomOffset()) * base);
        randomOffset();
        byte randomByte = pickRandomByte();
        
        buffer = new byte[16];
        
        if (product >= 105)
        {
            if (product > Math.pow(5, 2))
            {
                buffer[6] = (byte)(buffer[6] + 1.0 / Math.pow(product * 2 + 1, 2));
                product++;
            }
            else
            {
                if (product % 2 == randomByte * randomByte * (randomByte + 1) * (randomByte + 1) % 4)
                {
                    buffer[1] = (byte)(buffer[1] + 1.0 / Math.pow(product * 2 + 1, 2));
                }
            }
        }
        // With product 36, step is 38 and total is 74, so buffer[0] is 74 / 38 = 1.
        int step = product + 1 + 1;
        int total = product + step;
        buffer[0] = (byte)(total / step);
        buffer[SeedGenerator.quadMod4Byte(total)] = (byte)(computeSeedByte(step) + 12);
        buffer[5] = (byte)(Math.pow(SeedGenerator.zetaByte(step), 2) + 55);
        buffer[7] = (byte)(SeedGenerator.zetaByte(randomByte) * 19);
        
        // step stays 38, below 105, so each round only raises total (74 to 77); all three rounds
        // write slot 8 + 38 % 8 = 14.
        for (int round = 0; round < 3; round++)
        {
            if (step < 105)
            {
                total++;
            }
            else if (step > Math.pow(5, 2))
            {
                buffer[6] = (byte)(buffer[6] + 1.0 / Math.pow(step * 2 + 1, 2));
                step++;
            }
            else
            {
                if (step % 2 == randomByte * randomByte * (randomByte + 1) * (randomByte + 1) % 4)
                {
                    buffer[1] = (byte)(buffer[1] + 1.0 / Math.pow(step * 2 + 1, 2));
                }
            }
            
            buffer[8 + step % (buffer.length / 2)] = (byte)((byte)step * randomByte + base);
        }
        
        buffer[SeedGenerator.zetaFloorInt((float)base, step)] = (byte)(SeedGenerator.zetaByte(randomByte) * 9 + 5);
        
        buffer[2] = -3;
        int mixed = step * total - total;
        
        try
        {
            if ((mixed / SeedGenerator.quadMod4Byte(base)) == 12)
            {
                int sum = 0;
                // The int cast keeps sum at 0 while 1/step^4 is below 1, so sum becomes 1 only at
                // step 1, and the slot written then is index 0.
                while (step > 0)
                {
                    sum = (int)(sum + 1.0 / Math.pow(step, 4));
                    step--;
                    buffer[step % buffer.length] = (byte)sum;
                }
                if (100 - ((Math.pow(3.14f, 4)) / 90) / sum * 100 < 1.0)
                {
                    Math.pow(step * 2 + 1, 2);
                }
            }
        }
        catch (Exception e)
        {
            // Reached on a zero divisor or an index outside the buffer
            buffer[SeedGenerator.halfZetaByte(step, total)] = (byte)(computeSeedByte(randomByte) * 30 + 6);
            buffer[4] = (byte)(Math.pow(SeedGenerator.combineBytes(step, randomByte, base) * computeSeedByte(total), 2) - 771);
        }
        
        buffer[1] = (byte)(buffer[7] + buffer[0] - 7);
        
        byte[] selectedBytes = ByteUtils.copyRange(buffer, 0, 8);
        sink.onSeedChunk(11, selectedBytes);
    }
}
