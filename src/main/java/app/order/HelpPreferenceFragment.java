/*
 * Help screen built from a preference XML whose two entries, one for WeChat and one for QQ, log
 * and track the tap and then open the customer-service QR dialog.
 */
package app.order;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.blankj.utilcode.util.StringUtils;

import app.theme.ThemeUtils;

import top.do1.thememarket.R;
import top.do1.thememarket.ui.MainActivity;

public class HelpPreferenceFragment extends PreferenceFragmentCompat {
    private static final String TAG = HelpPreferenceFragment.class.getSimpleName();

    protected MainActivity mainActivity;

    public static HelpPreferenceFragment newInstance() {
        return new HelpPreferenceFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity, since any other activity makes this cast throw
        // ClassCastException. Its fragment manager shows the dialogs below.
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_help, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // A preference without a key skips the switch. Both handled keys show the dialog under the
        // same tag, and every click still reaches the base handler, whose result is returned.
        if (!StringUtils.isEmpty(preference.getKey())) {
            switch (preference.getKey()) {
                case "help_weixin":
                    TLogService.logd("tma", TAG, "show help weixin by user click");
                    ThemeUtils.trackThemeHit("show_help_wx_by_user_click", -1);
                    CustomerServiceFragment.newInstance("wx").show(mainActivity.getSupportFragmentManager(), "customer_service_fragment");
                    break;
                case "help_qq":
                    TLogService.logd("tma", TAG, "show help qq by user click");
                    ThemeUtils.trackThemeHit("show_help_qq_by_user_click", -1);
                    CustomerServiceFragment.newInstance("qq").show(mainActivity.getSupportFragmentManager(), "customer_service_fragment");
                    break;
                default:
                    break;
            }
        }

        return super.onPreferenceTreeClick(preference);
    }
}
