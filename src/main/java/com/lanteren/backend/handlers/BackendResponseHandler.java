/*
 * Callback base with empty success, failure and finish hooks that callers override selectively.
 */
package com.lanteren.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {
    public BackendResponseHandler() {}

    public void onFinish() {}

    public void onSuccess(Map<String, Object> response) {}

    public void onSuccess() {}

    public void onFailure(String[] errors) {}
}
