/*
 * Implemented by Unity: receives the result of Plugin.setup. Code 0 comes with the owned purchases
 * as a JSON array; code 1 comes with the error message and no data.
 */
package dml.iap;

public interface PluginSetupCallback {
    void onSetup(int resultCode, String errorMessage, String purchases);
}
