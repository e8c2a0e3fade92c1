/*
 * Turns stored chickens into an encrypted share string, and applies such strings received from
 * elsewhere. Generating looks the chickens up and builds a JSON object with the app version, a
 * timestamp in seconds and one entry per chicken. It then encrypts that JSON with Crypto and
 * hex-encodes it before emitting it on mGenerated. Applying reverses those steps and checks the
 * payload for version, emptiness, age and the chicken limit. It then creates, updates or copies
 * chickens in the repository and emits the saved ones on mApplied. Every failure is emitted on the
 * matching error subject rather than thrown to the caller.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.sharing.InternalSharingException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingCk2VersionException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingEmptyChickenException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingInvalidDataException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingNotConvertibleAppVersionException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingOverChickensException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingTimeoutDataException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingUnexpectedException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.repository.AppRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.SharingValue;
import jp.co.rensalio.chicken.util.app.ByteUtils;
import jp.co.rensalio.chicken.util.app.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public class SharingModel {
    private static final String TAG = SharingModel.class.getSimpleName();

    /**
     * Short JSON keys used by toJson, toJsonArray, parseSharingObj and toChickens. Both sides must
     * use the same keys or a payload fails to parse.
     */
    private static final String KEY_VERSION = "v";

    private static final String KEY_TIMESTAMP_SEC = "ts";
    private static final String KEY_CHICKENS = "ck";
    private static final String KEY_CHICKEN_ID = "id";
    private static final String KEY_CHICKEN_NAME = "na";
    private static final String KEY_CHICKEN_ICON_ID = "ic";
    private static final String KEY_CHICKEN_TOKEN = "to";
    private static final String KEY_CHICKEN_REVERSE = "re";

    /**
     * Key whose presence, together with a timestamp, marks a payload of the ck2 form, which is
     * reported as SharingCk2VersionException.
     */
    private static final String KEY_CK2_CHICKENS = "ck2";
    /**
     * 30 minutes in milliseconds: 1000 × 60 × 30 = 1,800,000.
     */
    private static final long TIMEOUT_INTERVAL_MILLI = 1000 * 60 * 30;

    /**
     * PublishSubjects, so results reach only the subscribers present when generate or apply runs.
     */
    private final PublishSubject<String> mGenerated = PublishSubject.create();
    private final PublishSubject<InternalSharingException> mGenerateError = PublishSubject.create();
    private final PublishSubject<SharingValue> mApplied = PublishSubject.create();
    private final PublishSubject<InternalSharingException> mApplyError = PublishSubject.create();

    public PublishSubject<String> getGenerated() {
        return mGenerated;
    }

    public PublishSubject<InternalSharingException> getGenerateError() {
        return mGenerateError;
    }

    public PublishSubject<SharingValue> getApplied() {
        return mApplied;
    }

    public PublishSubject<InternalSharingException> getApplyError() {
        return mApplyError;
    }

    private final AppRepository mAppRepo;
    private final ChickenRepository mChickenRepo;
    private final ChickenModel mChickenModel;

    public SharingModel(@NonNull AppRepository appRepo
            , @NonNull ChickenRepository chickenRepo, @NonNull ChickenModel chickenModel) {

        mAppRepo = appRepo;
        mChickenRepo = chickenRepo;
        mChickenModel = chickenModel;
    }


    /**
     * Converts the string to bytes with ByteUtils, decrypts it with Crypto and parses the text. A
     * known sharing failure is passed on as is; any other exception, such as a malformed string or
     * failed decryption, becomes SharingInvalidDataException. new String uses the platform default
     * charset, matching getBytes in generateEncryptedString.
     */
    public void applyEncryptedString(@NonNull String encryptedString) {
        try {
            byte[] sharedByte = Crypto.decryptAes(ByteUtils.asByteArray(encryptedString));
            SharingValue sharingValue = applyJsonString(new String(sharedByte));

            mApplied.onNext(sharingValue);

        } catch (InternalSharingException e) {
            Log.w(TAG, "Apply sharing data failed: " + e);
            mApplyError.onNext(e);

        } catch (Exception e) {
            Log.w(TAG, "Invalid Applying data: " + e);
            mApplyError.onNext(new SharingInvalidDataException());
        }
    }

    /**
     * The timestamp is taken at generation, so the receiver's 30-minute window starts here.
     * Anything that is not an InternalSharingException is wrapped in SharingUnexpectedException
     * before it is emitted.
     */
    public void generateEncryptedString(@NonNull List<String> uuids) {
        try {
            String sharingString = toJson(uuids, System.currentTimeMillis()).toString();
            String encryptedString = ByteUtils.asHexString(Crypto.encryptAes(sharingString.getBytes()));
            mGenerated.onNext(encryptedString);

        } catch (InternalSharingException e) {
            e.printStackTrace();
            mGenerateError.onNext(e);

        } catch (Exception e) {
            e.printStackTrace();
            mGenerateError.onNext(new SharingUnexpectedException(e));
        }
    }

    @NonNull
    private JSONObject toJson(@NonNull List<String> uuids, long sharingTimeMilli) throws InternalException, JSONException {
        List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
        JSONObject dataObj = new JSONObject();
        dataObj.put(KEY_VERSION, mAppRepo.getAppVersion().getValue());
        // Milliseconds are cut to whole seconds, so 90,750 ms is stored as 90 and read back as
        // 90,000 ms, up to 999 ms earlier than generation.
        dataObj.put(KEY_TIMESTAMP_SEC, sharingTimeMilli / 1000);
        dataObj.put(KEY_CHICKENS, toJsonArray(chickens));

        return dataObj;
    }

    /**
     * Each chicken becomes an object with its id and token as hex strings, the icon's raw int and
     * the reversed flag. toChickens reads the same five fields back.
     */
    @NonNull
    private JSONArray toJsonArray(@NonNull List<Chicken> chickens) throws JSONException {
        JSONArray chickenArray = new JSONArray();
        for (Chicken chicken : chickens) {
            JSONObject chickenObj = new JSONObject();
            chickenObj.put(KEY_CHICKEN_ID, ByteUtils.asHexString(chicken.getId()));
            chickenObj.put(KEY_CHICKEN_NAME, chicken.getName());
            chickenObj.put(KEY_CHICKEN_ICON_ID, chicken.getIcon().getRawValue());
            chickenObj.put(KEY_CHICKEN_TOKEN, ByteUtils.asHexString(chicken.getToken()));
            chickenObj.put(KEY_CHICKEN_REVERSE, chicken.isReversed());

            chickenArray.put(chickenObj);
        }
        return chickenArray;
    }

    /**
     * Checks run in this order and the first failure is thrown, so only a payload that passes all
     * of them is saved. The returned value keeps the payload's version and timestamp but carries
     * the chickens as stored, which may include copies under new ids.
     */
    @NonNull
    private SharingValue applyJsonString(@NonNull String jsonString) throws InternalSharingException {
        SharingValue sharingValue = parseSharingObj(jsonString);

        if (!isSharingVersionConvertible(sharingValue.getVersion())) {
            throw new SharingNotConvertibleAppVersionException();

        } else if (sharingValue.getChickens().isEmpty()) {
            throw new SharingEmptyChickenException();

        } else if (isTimeoutStamp(sharingValue.getTimeStampMilli())) {
            throw new SharingTimeoutDataException();

        } else if (isOverChickens(sharingValue.getChickens())) {
            throw new SharingOverChickensException();

        } else {
            List<Chicken> appliedChickens = saveSharedChickens(sharingValue.getChickens());
            return new SharingValue(sharingValue.getVersion()
                    , sharingValue.getTimeStampMilli(), appliedChickens);
        }
    }

    /**
     * On a JSON error the string is parsed again. If it holds a numeric timestamp and a ck2 array,
     * it is reported as SharingCk2VersionException; otherwise it is reported as
     * SharingInvalidDataException. Text that is not JSON at all ends in the second case.
     */
    @NonNull
    private SharingValue parseSharingObj(@NonNull String jsonString) throws SharingInvalidDataException {
        try {
            JSONObject dataObj = new JSONObject(jsonString);

            String version = dataObj.getString(KEY_VERSION);
            long timeStampMilli = dataObj.getLong(KEY_TIMESTAMP_SEC) * 1000;
            List<Chicken> chickens = toChickens(dataObj.getJSONArray(KEY_CHICKENS));

            return new SharingValue(version, timeStampMilli, chickens);

        } catch (JSONException e) {

            try {
                //if it has a timestamp and ck2, the shared data is ck2 type.
                JSONObject ck2Obj = new JSONObject(jsonString);
                // Both values are read only to test that the keys exist with the right types, and
                // the results are discarded.
                ck2Obj.getLong(KEY_TIMESTAMP_SEC);
                ck2Obj.getJSONArray(KEY_CK2_CHICKENS);
                throw new SharingCk2VersionException();

            } catch (JSONException e1) {
                e.printStackTrace();
                throw new SharingInvalidDataException();
            }
        }
    }

    /**
     * Any missing or mistyped field in any entry throws, so one bad entry rejects the whole
     * payload. An empty array yields an empty list, which applyJsonString rejects afterwards.
     */
    @NonNull
    private List<Chicken> toChickens(@NonNull JSONArray chickenArray) throws SharingInvalidDataException {
        try {
            List<Chicken> chickens = new ArrayList<>();
            for (int i = 0; i < chickenArray.length(); i++) {
                JSONObject chickenObj = chickenArray.getJSONObject(i);

                byte[] id = ByteUtils.asByteArray(chickenObj.getString(KEY_CHICKEN_ID));
                String name = chickenObj.getString(KEY_CHICKEN_NAME);
                int iconId = chickenObj.getInt(KEY_CHICKEN_ICON_ID);
                byte[] token = ByteUtils.asByteArray(chickenObj.getString(KEY_CHICKEN_TOKEN));
                boolean isReversed = chickenObj.getBoolean(KEY_CHICKEN_REVERSE);

                Chicken chicken = new Chicken(id, name, iconId, token, isReversed);

                chickens.add(chicken);
            }
            return chickens;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new SharingInvalidDataException();
        }
    }

    private boolean isSharingVersionConvertible(@NonNull String stampVersion) {
        // TODO convertible!
        return true;
    }

    /**
     * True once 30 minutes have passed: a stamp S is still valid at S + 1,799,999 ms and expired
     * from S + 1,800,000 ms.
     */
    private boolean isTimeoutStamp(long stampMilli) {
        return stampMilli + TIMEOUT_INTERVAL_MILLI <= System.currentTimeMillis();
    }

    /**
     * Counts distinct ids across saved and shared chickens. More than 4 is rejected. Example: 3
     * saved plus 2 unknown shared gives 5, which is rejected. 3 saved plus 2 already saved stays
     * at 3. A shared chicken whose id is saved with another token counts as new, since
     * saveSharedChickens stores it as a copy under a new id. Byte arrays have no value equality,
     * so ids are compared through ByteUtils rather than List.contains.
     */
    private boolean isOverChickens(@NonNull List<Chicken> shareChickens) {
        List<byte[]> savedIds = new ArrayList<>();
        for (Chicken chicken : mChickenRepo.getChickens().getValue()) {
            savedIds.add(chicken.getId());
        }

        for (Chicken sharedChicken : shareChickens) {
            Chicken saved = findChickenByIdOrNull(sharedChicken.getId());
            if (!ByteUtils.contains(sharedChicken.getId(), savedIds)
                    || (saved != null && !Arrays.equals(saved.getToken(), sharedChicken.getToken()))) {
                savedIds.add(sharedChicken.getId());
            }
        }

        return savedIds.size() > ChickenModel.MAX_CHICKEN_NUM;
    }

    /**
     * Each shared chicken takes one of three paths. An unknown id is created and marked
     * CONNECTING. A known id with the same token has its name, icon and reversed flag updated in
     * place. A known id with another token is cloned, keeps the original id as its conflicted id,
     * and is stored under an id from ChickenModel.genNewId. Example: shared A and B, where A is
     * saved with the same token and B with another, gives an updated A and a new copy N, and the
     * result is findByIds([A, N]).
     */
    @NonNull
    private List<Chicken> saveSharedChickens(@NonNull List<Chicken> sharedChickens) throws InternalException {
        List<byte[]> shareIds = new ArrayList<>();
        for (Chicken sharedChicken : sharedChickens) {
            shareIds.add(sharedChicken.getId());

            Chicken chicken = findChickenByIdOrNull(sharedChicken.getId());
            if (chicken == null) {
                //new!
                mChickenRepo.create(sharedChicken);
                mChickenRepo.update(sharedChicken.getUuid(), ConnectionState.CONNECTING);

            } else if (Arrays.equals(chicken.getToken(), sharedChicken.getToken())) {
                //same!
                chicken.setName(sharedChicken.getName());
                chicken.setIcon(sharedChicken.getIcon());
                chicken.setReversed(sharedChicken.isReversed());
                chicken.setIcon(sharedChicken.getIcon());
                mChickenRepo.update(chicken);

            } else {
                //same id with a different token: save as a conflicted copy under a new id
                Chicken conflictedChicken = sharedChicken.cloneSelf();
                conflictedChicken.setConflictedId(sharedChicken.getId());
                conflictedChicken.setId(mChickenModel.genNewId());
                // Replaces the id just added for this chicken, so the final lookup returns the
                // copy rather than the saved chicken it conflicts with.
                shareIds.set(shareIds.size() - 1, conflictedChicken.getId());

                mChickenRepo.create(conflictedChicken);
                mChickenRepo.update(conflictedChicken.getUuid(), ConnectionState.CONNECTING);
            }
        }
        return mChickenRepo.findByIds(shareIds);
    }

    /**
     * Any InternalException from findById is read as not found, so callers take the new-chicken
     * path.
     */
    @Nullable
    private Chicken findChickenByIdOrNull(@NonNull byte[] chickenId) {
        Chicken chicken;
        try {
            chicken = mChickenRepo.findById(chickenId);
        } catch (InternalException e) {
            chicken = null;
        }

        return chicken;
    }
}
