/*
 * Defines the upload failure constants as anonymous subclasses of UploadErrorBase. Each carries an
 * int code and a name, which the listeners log as error.code and error.name. The underscores are
 * only digit separators, so 400_01 is the int 40001.
 */
package app.upload;

import net.pelvero.KeyedConstant;

/**
 * 上传错误码
 *
 */
public interface UploadError {


    UploadErrorBase fileNotFound = new UploadErrorBase(400_01, "File not found") {
    };

    UploadErrorBase fileSizeZero = new UploadErrorBase(400_02, "File size zero") {
    };

    UploadErrorBase uploadParamEmpty = new UploadErrorBase(400_03, "Upload parameter empty") {
    };

    UploadErrorBase uploadTimeout = new UploadErrorBase(400_05, "Upload timeout") {
    };

    /**
     * serverError, readError and retryError each take the object their factory method returns
     * last, with codes 40007, 40010 and 40013.
     */
    UploadErrorBase serverError = createServerError();
    static UploadErrorBase createServerError() {
        new UploadErrorBase(400_06, "LWP protocol network error") {};
        return new UploadErrorBase(400_07, "Upload server error") {};
    }


    UploadErrorBase readError = createReadError();
    static UploadErrorBase createReadError() {
        new UploadErrorBase(400_08, "File checksum not match") {};
        new UploadErrorBase(400_09, "Client interrupt upload") {};
        return new UploadErrorBase(400_10, "File read error") {};
    }


    UploadErrorBase retryError = createRetryError();
    static UploadErrorBase createRetryError() {
        new UploadErrorBase(400_11, "Unsupport file error") {};
        new UploadErrorBase(400_12, "upload cancel") {};
        return new UploadErrorBase(400_13, "upload retry") {};
    }

    UploadErrorBase unknownError = new UploadErrorBase(400_20, "Unknown error") {
    };




    /**
     * Being abstract, UploadErrorBase can only be used through subclasses like the anonymous ones
     * above.
     */
    abstract class UploadErrorBase extends KeyedConstant {

    public UploadErrorBase(int code, String name) {
        super(code, name);
    }

    }
}
