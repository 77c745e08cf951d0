package gms.client;

import android.content.Context;
import android.util.SparseIntArray;

import r9.GoogleApiAvailabilityLight;

/**
 * 최소 APK 버전별 가용성 코드를 SparseIntArray 에 캐시합니다.
 */
public final class AvailabilityCache {

  /**
   * Maps a minimum APK version to its availability code; a missing key reads as -1.
   */
  public final SparseIntArray codes = new SparseIntArray();
  public GoogleApiAvailabilityLight api;

  /**
   * 지정된 기반을 사용하여 새 AvailabilityCache를 만듭니다.
   */
  public AvailabilityCache(GoogleApiAvailabilityLight base) {
    Preconditions.checkNotNull(base);
    api = base;
  }

  /**
   * 클라이언트의 최소 APK 버전에 대한 가용성 코드를 캐시에서 가져오거나, 없으면 조회하여 캐시합니다.
   */
  public final int resolveAvailability(Context context, com.google.android.gms.common.api.a_2.f_2 client) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(client);

    int code = 0;

    // Clients for which m() is false skip the lookup and count as available (code 0), and nothing
    // is cached for them.
    if (!client.m()) {
      return 0;
    }

    int minApkVersion = client.n();
    int cachedCode = getCachedCode(context, minApkVersion);
    if (cachedCode == -1) {
      // 더 높은 버전이 이미 코드 0 으로 캐시되어 있으면 조회하지 않고 0 을 사용합니다.

      boolean higherVersionCached = false;
      for (int i = 0; i < codes.size(); i++) {
        int cachedVersion = codes.keyAt(i);
        // For example, if version 200 is cached as 0, a request for version 150 reuses 0 without
        // calling the API.
        if ((cachedVersion > minApkVersion) && (codes.get(cachedVersion) == 0)) {
          higherVersionCached = true;
          break;
        }
      }

      if (higherVersionCached) {
        code = 0;
      } else {
        code = api.getAvailabilityCode(context, minApkVersion);
      }

      // Whatever code is found, including a code reused from a higher version, is cached under
      // this version.
      codes.put(minApkVersion, code);
    } else {
      code = cachedCode;
    }

    return code;
  }

  /**
   * -1 marks a version that is not cached yet; the context is not used.
   */
  public final int getCachedCode(Context context, int i) {
    return this.codes.get(i, -1);
  }

  /**
   * 캐시를 비웁니다.
   */
  public final void clear() {
    codes.clear();
  }
}
