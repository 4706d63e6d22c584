/*
 * Turns the outcome of a network request into an error code and an optional message. toErrorCode
 * checks the exception first, so an unknown host or a timeout wins over any response. It then
 * compares the response's c() with 204 for NO_ADS and 400 for BAD_REQUEST. Anything else,
 * including a null response, becomes UNKNOWN.
 */
package jp.lorlevik.fluctsdk.internal;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

// Maps network failures and response status codes to SDK error codes and messages.
public class ErrorMapper {
    public static LorlevikErrorCode toErrorCode(jp.lorlevik.fluctsdk.internal.i0.m response, Exception exception) {
        if (exception instanceof UnknownHostException) {
            return LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET;
        }

        if (exception instanceof SocketTimeoutException) {
            return LorlevikErrorCode.CONNECTION_TIMEOUT;
        }

        if (response == null) {
            return LorlevikErrorCode.UNKNOWN;
        }

        if (response.c() == HttpURLConnection.HTTP_NO_CONTENT) {
            return LorlevikErrorCode.NO_ADS;
        }

        if (response.c() == HttpURLConnection.HTTP_BAD_REQUEST) {
            return LorlevikErrorCode.BAD_REQUEST;
        }

        return LorlevikErrorCode.UNKNOWN;
    }

    public static String toMessage(LorlevikErrorCode errorCode) {
        final String errorMessage;

        if (errorCode == LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET) {
            errorMessage = c.NOT_CONNECTED_TO_INTERNET.a();
        } else if (errorCode == LorlevikErrorCode.CONNECTION_TIMEOUT) {
            errorMessage = c.CONNECTION_TIMEOUT.a();
        } else {
            // Every other code, including NO_ADS and BAD_REQUEST, gives null, so callers must
            // allow for no message.
            errorMessage = null;
        }

        return errorMessage;
    }
}
