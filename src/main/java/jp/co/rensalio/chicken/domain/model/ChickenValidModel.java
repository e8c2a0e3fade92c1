/*
 * Validates a chicken name before registration and reports the result on two PublishSubjects: null
 * on the Ok stream, or the validation exception on the Error stream. Subscribers must attach
 * before validateName is called.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.chicken_valid.InternalChickenValidException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameEmptyLengthException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameOverLengthException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * 登録画面に表示しているChickenに関連するバリデーション。
 *
 */
public class ChickenValidModel {

    /**
     * Byte limit in the platform default encoding; with UTF-8, eight three-byte kana make 24 bytes
     * and pass, while nine make 27 and fail.
     */
    private final static int MAX_NAME_BYTES = 24;

    private PublishSubject<Void> mNameOk = PublishSubject.create();

    private PublishSubject<InternalChickenValidException> mNameError = PublishSubject.create();

    public Observable<Void> getNameOk() {
        return mNameOk;
    }

    public Observable<InternalChickenValidException> getNameError() {
        return mNameError;
    }

    /**
     *
     * addChickenへ入る前に、その引数を検証する。<br/>
     *
     * @param name
     */
    public void validateName(@NonNull String name) {
        try {

            // The empty check comes first, so an empty name reports ValidNameEmptyLengthException
            // rather than passing the byte check.
            if (name.isEmpty()) {
                throw new ValidNameEmptyLengthException();
            }
            if (name.getBytes().length > MAX_NAME_BYTES) {
                throw new ValidNameOverLengthException();
            }

            mNameOk.onNext(null);

        } catch (InternalChickenValidException e) {
            mNameError.onNext(e);
        }
    }

}
