/*
 * Changes the duration of interleaved 16-bit PCM by cutting or repeating whole pitch periods, then
 * optionally resamples the result. process() consumes bufferedFrames frames of inputBuffer,
 * estimates the local period with findBestPeriod (on averages from computeAverages when
 * downsampling or mixing channels) and writes crossfaded or copied spans to outputBuffer. When
 * timeScale is not 1, the frames just produced move to resampleBuffer and are linearly
 * interpolated back into outputBuffer. Leftover input, pendingSkip, fractionalRemainder, the phase
 * counters and unconsumed resample frames carry over between calls, so successive calls must
 * belong to one continuous stream.
 */
package app.core;

import java.util.Arrays;

public final class TimeStretcher {

  public final int sampleRate;
  public final int channels;
  public final int maxPeriod;
  public final int minPeriod;
  public final int overlapLength;
  public final short[] overlapBuffer;
  public final float tempoRatio;
  public final float inputRate;
  public final float outputRate;

  public int previousBestDiff;
  public int lastPeriod;

  public short[] inputBuffer;
  public short[] outputBuffer;
  public short[] resampleBuffer;
  public int bufferedFrames;
  public int outputFrames;
  /**
   * pendingSkip frames are copied unchanged at the start of the next loop steps;
   * fractionalRemainder at the end of this list carries each computed length's rounding error into
   * the next.
   */
  public int pendingSkip;
  public int flushedFrames;
  public int phaseIndex;
  public int phaseCounter;
  public int bestDiff;
  public int worstDiff;
  public double fractionalRemainder;

  public TimeStretcher(
      int sampleRate, int channels,
      float inputSpeed, float outputSpeed, int searchMs) {
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.inputRate = inputSpeed;
    this.outputRate = outputSpeed;
    // Periods are searched from sampleRate/400 to sampleRate/65 frames; at 44100 Hz that is 110 to
    // 678, making overlapLength 1356 frames, also the starting frame capacity of every buffer.
    tempoRatio = (float) sampleRate / searchMs;
    minPeriod = sampleRate / 400;
    maxPeriod = sampleRate / 65;
    overlapLength = maxPeriod * 2;
    overlapBuffer = new short[overlapLength];
    inputBuffer = new short[overlapLength * channels];
    outputBuffer = new short[overlapLength * channels];
    resampleBuffer = new short[overlapLength * channels];
  }

  /** Linearly fades from {@code fadeFrom} to {@code fadeTo} over {@code frames} frames into {@code dst}. */
  public static void crossfade(
      int frames, int channels,
      short[] dst, int dstStart,
      short[] fadeFrom, int fromStart,
      short[] fadeTo, int toStart) {
    for (int ch = 0; ch < channels; ch++) {
      int dstIdx = dstStart * channels + ch;
      int f0Idx = fromStart * channels + ch;
      int f1Idx = toStart * channels + ch;
      for (int f = 0; f < frames; f++) {
        // Frame f weighs fadeTo by f/frames and fadeFrom by the rest; with frames 4, f 1 gives
        // (3*from + to)/4, so fadeTo alone is never reached. Zero frames writes nothing.
        dst[dstIdx] =
            (short) ((fadeTo[f1Idx] * f + fadeFrom[f0Idx] * (frames - f)) / frames);
        dstIdx += channels;
        f0Idx += channels;
        f1Idx += channels;
      }
    }
  }

  public final short[] ensureCapacity(short[] buf, int offset, int count) {
    int currentFrames = buf.length / channels;
    if (offset + count > currentFrames) {
      // Grows to 1.5 times the current frames plus count; e.g. stereo with 1356 frames, offset
      // 1300 and count 100 gives 2134 frames. The same array comes back when it fits, so callers
      // must store the result.
      int newSize = currentFrames * 3 / 2 + count;
      buf = Arrays.copyOf(buf, newSize * channels);
    }
    return buf;
  }

  public final void appendOutput(short[] src, int offset, int count) {
    outputBuffer = ensureCapacity(outputBuffer, outputFrames, count);
    System.arraycopy(src, offset * channels,
                     outputBuffer, outputFrames * channels,
                     count * channels);
    outputFrames += count;
  }

  public final void computeAverages(short[] buf, int startIdx, int barWidth) {
    // Each group averages barWidth frames across all channels into one value; 1356 frames with
    // barWidth 11 give 123 groups of 11 * channels samples.
    int groupCount = overlapLength / barWidth;
    int frameWidth = barWidth * channels;
    int start = startIdx * channels;
    for (int g = 0; g < groupCount; g++) {
      int sum = 0;
      for (int c = 0; c < frameWidth; c++) {
        sum += buf[g * frameWidth + start + c];
      }
      overlapBuffer[g] = (short) (sum / frameWidth);
    }
  }

  /** Returns the period with the smallest average difference and records the best and worst differences. */
  public final int findBestPeriod(short[] buf, int start, int minPer, int maxPer) {
    // Ratios diff/per are compared by cross-multiplying; the starting bestPer of 0 makes the first
    // period always win, and a zero-difference period never becomes the worst.
    int bestR = 1, bestPer = 0;
    int worstR = 0, worstPer = 255;
    int base = start * channels;
    for (int per = minPer; per <= maxPer; per++) {
      int diff = 0;
      for (int ch = 0; ch < per; ch++) {
        diff += Math.abs(buf[base + ch] - buf[base + per + ch]);
      }
      if (diff * bestPer < bestR * per) {
        bestR = diff;
        bestPer = per;
      }
      if (diff * worstPer > worstR * per) {
        worstR = diff;
        worstPer = per;
      }
    }
    bestDiff = bestR / bestPer;
    worstDiff = worstR / worstPer;
    return bestPer;
  }

  public final void process() {
    int startFrames = outputFrames;
    float inputSpeed = inputRate;
    float outputSpeed = outputRate;
    double stretchRatio = inputSpeed / outputSpeed;
    float timeScale = tempoRatio * outputSpeed;

    int readIdx = 0;

    // Ratios within 0.00001 of 1 skip period processing and pass all buffered input straight to
    // output.
    if (stretchRatio > 1.00001f || stretchRatio < 0.99999f) {
      // Fewer than overlapLength frames leaves input waiting for the next call, since one search
      // reads up to 2 * maxPeriod frames.
      if (bufferedFrames >= overlapLength) {
        do {
          int period;

          if (pendingSkip > 0) {
            int skipLen = Math.min(overlapLength, pendingSkip);
            appendOutput(inputBuffer, readIdx, skipLen);
            pendingSkip -= skipLen;
            readIdx += skipLen;
            continue;
          }

          int barWidth = 1;
          int scanStart, halfWin;
          int srcStart, srcLen;

          if (sampleRate > 4000) {
            barWidth = sampleRate / 4000;
          }

          int rawLow = maxPeriod;
          int rawHigh = minPeriod;

          if (channels == 1 && barWidth == 1) {
            period = findBestPeriod(inputBuffer, readIdx, rawHigh, rawLow);
          } else {
            srcStart = readIdx;
            srcLen = barWidth;
            computeAverages(inputBuffer, srcStart, srcLen);
            // At 44100 Hz barWidth is 11, so the coarse search spans 10 to 61 groups; a coarse
            // result of 20 is then refined over 176 to 264 frames.
            scanStart = rawHigh / srcLen;
            halfWin = rawLow / srcLen;
            period = findBestPeriod(overlapBuffer, 0, scanStart, halfWin);
            if (barWidth != 1) {
              // Refine the coarse estimate around the found period at full resolution.
              scanStart = period * barWidth;
              halfWin = barWidth * 4;
              if (scanStart - halfWin >= rawHigh) {
                rawHigh = scanStart - halfWin;
              }
              if (scanStart + halfWin <= rawLow) {
                rawLow = scanStart + halfWin;
              }
              if (channels == 1) {
                period = findBestPeriod(inputBuffer, readIdx, rawHigh, rawLow);
              } else {
                srcStart = readIdx;
                srcLen = 1;
                computeAverages(inputBuffer, srcStart, srcLen);
                period = findBestPeriod(overlapBuffer, 0, rawHigh, rawLow);
              }
            }
          }

          // Keep the previous period unless the new estimate is clearly better.
          int foundPeriod = period;
          // The fresh estimate is used when it is exact, is the first, has a worst difference over
          // three times its best, or has a best difference at most 1.5 times the previous one;
          // lastPeriod stores the fresh estimate even when the old period is kept.
          if (!(bestDiff == 0
              || lastPeriod == 0
              || worstDiff > bestDiff * 3
              || bestDiff * 2 <= previousBestDiff * 3)) {
            period = lastPeriod;
          }

          previousBestDiff = bestDiff;
          lastPeriod = foundPeriod;

          double target;
          if (stretchRatio > 1.0) {
            double ratio = stretchRatio;
            if (ratio >= 2.0) {
              // E.g. ratio 3, period 100: target 50, so 50 crossfaded frames stand in for 150
              // input frames.
              target = period / (ratio - 1) + fractionalRemainder;
              int slideCount = (int) Math.round(target);
              fractionalRemainder = target - slideCount;
              target = slideCount;
            } else {
              // E.g. ratio 1.5, period 100: 100 crossfaded frames from 200 input, then 100 copied
              // as pendingSkip, giving 200 out for 300 in.
              target = fractionalRemainder
                  + period * (2.0 - ratio) / (ratio - 1);
              pendingSkip = (int) Math.round(target);
              fractionalRemainder = target - pendingSkip;
              target = period;
            }
            outputBuffer = ensureCapacity(outputBuffer, outputFrames, (int) target);
            crossfade(
                (int) target, channels,
                outputBuffer, outputFrames,
                inputBuffer, readIdx,
                inputBuffer, readIdx + period);
            outputFrames += (int) target;
            readIdx += period + (int) target;
          } else {
            if (stretchRatio < 0.5) {
              // E.g. ratio 0.25, period 120: 120 copied plus 40 crossfaded back toward readIdx,
              // 160 out while readIdx advances 40.
              target = fractionalRemainder + (stretchRatio * period) / (1 - stretchRatio);
              int slideCount = (int) Math.round(target);
              fractionalRemainder = target - slideCount;
              target = slideCount;
            } else {
              // E.g. ratio 0.75, period 100: pendingSkip 200, so 200 out per 100 advanced, then
              // 200 copied, 400 out for 300 in.
              target = fractionalRemainder
                  + period * (2 * stretchRatio - 1) / (1 - stretchRatio);
              pendingSkip = (int) Math.round(target);
              fractionalRemainder = target - pendingSkip;
              target = period;
            }
            double fillCount = target + period;
            System.arraycopy(inputBuffer, readIdx * channels,
                             outputBuffer = ensureCapacity(outputBuffer, outputFrames, (int) fillCount),
                             outputFrames * channels,
                             period * channels);
            crossfade(
                (int) target, channels,
                outputBuffer, outputFrames + period,
                inputBuffer, readIdx + period,
                inputBuffer, readIdx);
            outputFrames += (int) fillCount;
            readIdx += (int) target;
          }
        } while (readIdx + overlapLength <= bufferedFrames);

        {
          int remaining = bufferedFrames - readIdx;
          System.arraycopy(inputBuffer, readIdx * channels,
                           inputBuffer, 0,
                           remaining * channels);
          bufferedFrames = remaining;
        }
      }
    } else {
      appendOutput(inputBuffer, 0, bufferedFrames);
      bufferedFrames = 0;
    }

    if (timeScale != 1.0F && outputFrames != startFrames) {
      // g and h are the output and input step sizes; halving while both are even reduces the
      // ratio, e.g. 88200 and 44100 become 22050 and 11025.
      long g = (long) (sampleRate / timeScale);
      long h = sampleRate;
      while (g != 0 && h != 0 && g % 2 == 0 && h % 2 == 0) {
        g /= 2;
        h /= 2;
      }
      // Move the newly produced frames into the resample buffer.
      int srcBase = startFrames;
      int srcCount = outputFrames - srcBase;
      resampleBuffer = ensureCapacity(resampleBuffer, flushedFrames, srcCount);
      System.arraycopy(outputBuffer, srcBase * channels,
                       resampleBuffer, flushedFrames * channels,
                       srcCount * channels);
      // outputFrames returns to where this call began, so resampled frames replace the unresampled
      // ones just moved out.
      outputFrames = srcBase;
      flushedFrames += srcCount;

      int i;
      for (i = 0; i < flushedFrames - 1; i++) {
        while (true) {
          // Input frame i sits at i*g and output frame k at k*h since the last reset; each output
          // between inputs i and i+1 is interpolated with i weighted by its distance to i+1. After
          // h inputs exactly g outputs must exist, which checkState enforces before both counters
          // reset.
          if ((phaseIndex + 1) * g > phaseCounter * h) {
            outputBuffer = ensureCapacity(outputBuffer, outputFrames, 1);
            for (int ch = 0; ch < channels; ch++) {
              int pos = i * channels + ch;
              long aIdx = resampleBuffer[pos];
              long bIdx = resampleBuffer[pos + channels];
              long cIdx = phaseCounter * h;
              long dIdx = phaseIndex * g;
              long eIdx = (phaseIndex + 1) * g;
              long fIdx = eIdx - cIdx;
              long gIdx = eIdx - dIdx;
              outputBuffer[outputFrames * channels + ch] =
                  (short) ((aIdx * fIdx + bIdx * (gIdx - fIdx)) / gIdx);
            }
            phaseCounter++;
            outputFrames++;
          } else {
            phaseIndex++;
            if (phaseIndex == h) {
              phaseIndex = 0;
              Preconditions.checkState(phaseCounter == g);
              phaseCounter = 0;
            }
            break;
          }
        }
      }

      // The loop never passes the last input frame, so at least one frame stays in resampleBuffer
      // to pair with the next call's first new frame.
      if (i != 0) {
        System.arraycopy(resampleBuffer, i * channels,
                         resampleBuffer, 0,
                         (flushedFrames - i) * channels);
        flushedFrames -= i;
      }
    }
  }
}
