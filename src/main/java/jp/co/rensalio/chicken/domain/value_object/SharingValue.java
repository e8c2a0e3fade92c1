/*
 * Bundles in final fields the version string, the millisecond timestamp and the chicken list that
 * are shared together.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;

/**
 * シェアリング時に共有される値。
 */
public class SharingValue {
    private final String mVersion;
    private final long mTimeStampMilli;
    private final List<Chicken> mChickens;

    public SharingValue(@NonNull final String version,
                        final long timeStampMilli,
                        @NonNull final List<Chicken> chickens) {
        mVersion = version;
        mTimeStampMilli = timeStampMilli;
        // The list is stored as given and not copied, so later changes to the caller's list are
        // also seen through getChickens.
        mChickens = chickens;
    }

    @NonNull
    public String getVersion() {
        return mVersion;
    }

    public long getTimeStampMilli() {
        return mTimeStampMilli;
    }

    @NonNull
    public List<Chicken> getChickens() {
        return mChickens;
    }
}
