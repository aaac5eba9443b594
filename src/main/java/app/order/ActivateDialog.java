/*
 * Dialog that activates a theme with an activation code. newInstance packs the theme's id, name,
 * price and discount into the fragment arguments, onCreate reads them back, and onCreateView shows
 * the name and the discounted price. Tapping the activate button sends the trimmed code, the
 * device serial and the theme id to the server. A success code shows a toast and closes the
 * dialog. The subscription is handed to the base class, so destroying the dialog's view disposes a
 * request still in flight.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;

import java.util.Locale;

import api.ApiResponse;
import app.theme.ThemeUtils;
import app.theme2.ApiErrorObserver;
import base.BaseDialogFragment;
import convert.JsonConverter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import status.ResultCode;
import top.do1.thememarket.R;

/**
 * 用激活码激活主题
 */
public class ActivateDialog extends BaseDialogFragment {
    private int themeId;
    private String themeName;
    private float price;
    private float discount;
    private EditText cdkEdit;

    /**
     * Values travel in the arguments bundle because the system rebuilds fragments with the
     * no-argument constructor and restores only the arguments.
     */
    public static ActivateDialog newInstance(int themeId, String name, float price, float discount) {
        ActivateDialog fragment = new ActivateDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("themeId", themeId);
        bundle.putString("themeName", name);
        bundle.putFloat("themePrice", price);
        bundle.putFloat("themeDiscount", discount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: id 0, a null name, and price and
        // discount 0.
        if (bundle != null) {
            themeId = bundle.getInt("themeId");
            themeName = bundle.getString("themeName");
            price = bundle.getFloat("themePrice");
            discount = bundle.getFloat("themeDiscount");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The price line shows price times discount to one decimal, then drops a trailing zero
        // decimal: 9.9 × 0.8 = 7.92 gives ￥7.9, and 10 × 1 gives ￥10.0, shown as ￥10; the [.,]
        // also covers locales that write a decimal comma.
        View view = inflater.inflate(R.layout.fragment_activate, container, false);
        ((TextView) view.findViewById(R.id.tv_name)).setText(themeName);
        ((TextView) view.findViewById(R.id.tv_price)).setText(String.format(Locale.getDefault(), "￥%.1f", price * discount).replaceAll("[.,]0$", ""));
        cdkEdit = view.findViewById(R.id.et_cdk);
        view.findViewById(R.id.btn_activate).setOnClickListener(v -> activate());
        return view;
    }

    private void activate() {
        String cdk = cdkEdit.getText().toString().trim();
        // An empty or whitespace-only code stops here with a toast and sends nothing.
        if (StringUtils.isEmpty(cdk)) {
            ToastUtils.showShort("请输入激活码");
            return;
        }
        // JsonConverter parses the reply into ApiResponse<String> on an io thread, and the result
        // is delivered on the main thread so that the toast and dismiss can touch the UI.
        OkGo.<ApiResponse<String>>get("https://api.example/tms/cdk/activate")
                .params("userId", ThemeUtils.getDeviceSerial())
                .params("themeId", themeId)
                .params("cdk", cdk)
                .converter(new JsonConverter<>(new TypeToken<ApiResponse<String>>() {
                }.getType()))
                .adapt(new ObservableResponse<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiErrorObserver<Response<ApiResponse<String>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets BaseDialogFragment dispose it in
                        // onDestroyView.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<ApiResponse<String>> response) {
                        // The base observer runs first; this override acts only on the success
                        // code, and any other code gets nothing further here.
                        super.onNext(response);
                        if (response.body().code == ResultCode.SUCCESS.code()) {
                            ToastUtils.showShort("激活成功");
                            dismiss();
                        }
                    }
                });
    }
}
