/*
 * Receives a diagnostic notice and numbered result codes with optional data.
 */
package support;

import java.io.Serializable;

public interface InstallCallback {
    void onDiagnostic(); // 对应 DIAGNOSTIC_PROFILE_IS_COMPRESSED

    void onResult(int resultCode, Serializable data); // 对应 RESULT_*
}
