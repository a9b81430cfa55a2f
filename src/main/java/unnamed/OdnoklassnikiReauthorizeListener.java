/*
 * Finishes the session-renewal path started by OdnoklassnikiPostListener: after a new login it
 * repeats the post with the saved arguments, and otherwise passes the failure or cancellation to
 * the original caller.
 */
package unnamed;

import com.melnerel.android.rbt.share.IShareProviderService.INetworkResponseListener;

class OdnoklassnikiReauthorizeListener implements INetworkResponseListener {

    final OdnoklassnikiPostListener parent;

    OdnoklassnikiReauthorizeListener(OdnoklassnikiPostListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess() {
        parent.owner.post(parent.activity, parent.text, parent.url, parent.listener);
    }

    @Override
    public void onFail() {
        parent.listener.onFail();
    }

    @Override
    public void onCancel() {
        parent.listener.onCancel();
    }
}
