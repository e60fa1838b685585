/*
 * Assigns an installation to an experiment group deterministically. The SHA-1 of the guid and the
 * experiment id picks one of 1000 buckets, and a percentage threshold decides membership, so the
 * same inputs always give the same answer.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zeroturnaround.jrebel.client.logger.Log;

public class ABTestUtil {

  public static final Log log = Log.getInstance(ABTestUtil.class);

  private static final int BUCKET_MAX = 999;
  private static final BigInteger BIGINT_MOD = BigInteger.valueOf(1000L);

  /**
   * Reads the digest as a non-negative integer and takes it mod 1000, giving a value from 0 to
   * 999. On hashing or encoding errors it returns 999, which no allowed percentage accepts.
   */
  private static int getBucket(String input) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      BigInteger num = new BigInteger(1, sha1.digest(input.getBytes("UTF-8")));
      return num.mod(BIGINT_MOD).intValue();
    }
    catch (NoSuchAlgorithmException e) {
      log.debug("Failed to get ab-bucket for input due to NoSuchAlgorithm, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;
    }
    catch (UnsupportedEncodingException e) {
      log.debug("Failed to get ab-bucket for input due to UnsupportedEncoding, using max= {}", BUCKET_MAX);
      return BUCKET_MAX;
    }
  }

  /**
   * Hashes {@code jrInstallationGuid} and {@code experimentId} into a bucket and checks whether the bucket
   * falls below the given percentage.
   * 
   * @param percentage in range: 1-99
   */
  public static boolean isMatch(int percentage, String jrInstallationGuid, String experimentId) {
    if (percentage < 1 || percentage > 99) {
      throw new IllegalArgumentException("percentage: " + percentage);
    }
    // The threshold is the percentage times 10. For example, 25 gives 250, so buckets 0 to 249
    // match, about a quarter of inputs. Even the highest threshold, 990, excludes bucket 999.
    int pass = (int) (percentage * BIGINT_MOD.doubleValue() / 100);
    int bucket = getBucket(jrInstallationGuid + "@" + experimentId);

    return bucket < pass;
  }

}
