/*
 * Callbacks for UpdateManager.check; every path ends with onFinish.
 */
package app.update.listener;

import app.update.model.UpdateInfo;

public interface UpdateListener {
    void onUpdateFound(UpdateInfo info);

    void onNoUpdate();

    void onError(int code);

    void onFinish();
}
