/*
 * Dialog that shows a customer-service QR code for a given contact type, with a label and scan tip
 * chosen by that type and an optional order number. The type arrives through newInstance's
 * arguments and the order uuid through an "orderUUID" argument, and onCreate reads both.
 * onCreateView inflates the layout and calls afterCreateView, which binds the views, clears the
 * window background and starts loadQrCode. A successful reply passes the image URL to showQrCode,
 * which fills in the texts and loads the image with Glide.
 */
package app.order;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;

import io.reactivex.disposables.Disposable;

import api.ApiResponse;
import base.BaseDialogFragment;
import app.theme2.ApiErrorObserver;
import convert.JsonConverter;
import status.ResultCode;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.OkGo;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.reflect.TypeToken;
import top.do1.thememarket.R;

public class CustomerServiceFragment extends BaseDialogFragment {
    /**
     * Read from the "orderUUID" argument, which newInstance does not set; a null or empty value
     * hides the order line.
     */
    private String orderUuid;
    /**
     * Contact type sent to the server and used in the cache key; "qq" picks the QQ texts and any
     * other value picks the WeChat texts.
     */
    private String type;

    private TextView orderUuidText;
    private TextView labelText;
    private ImageView qrCodeImage;
    private TextView tipsText;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; arguments
     * come through newInstance.
     */
    public CustomerServiceFragment() {
    }

    private void afterCreateView(View view) {
        bindViews(view);

        // Transparent window so only the layout's own background is drawn
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        loadQrCode(type, qrCodeImage);
    }

    private void bindViews(View view) {
        orderUuidText = view.findViewById(R.id.tv_order_uuid);
        labelText = view.findViewById(R.id.tv_label);
        qrCodeImage = view.findViewById(R.id.iv_qr_code);
        tipsText = view.findViewById(R.id.tv_tips);
    }

    /**
     * IF_NONE_CACHE_REQUEST answers from the cache stored under this type's key when there is one
     * and goes to the network only otherwise, so each type's image URL is normally fetched once.
     */
    private void loadQrCode(final String type, final ImageView imageView) {
        GetRequest<ApiResponse<String>> httpRequest = OkGo.<ApiResponse<String>>get("https://themes.example/tms/pay/getImage")
            .params("type", type)
            .cacheKey("customer_service_" + type)
            .cacheMode(CacheMode.IF_NONE_CACHE_REQUEST)
            .converter(new JsonConverter<>(new TypeToken<ApiResponse<String>>() {
            }.getType()));

        Observable<Response<ApiResponse<String>>> observable = httpRequest
            .adapt(new ObservableResponse<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

        ApiErrorObserver<Response<ApiResponse<String>>> consumer = new ApiErrorObserver<Response<ApiResponse<String>>>() {
            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }

            @Override
            public void onNext(Response<ApiResponse<String>> data) {
                // On a non-success code showQrCode is not called, so neither the texts nor the
                // image are set here.
                if (data.body().code == ResultCode.SUCCESS.code()) {
                    showQrCode(data.body().data, type, imageView);
                }
            }
        };

        observable.subscribe(consumer);
    }

    /**
     * url is the reply's data string. Example: type "qq" with orderUuid "A1" shows the line
     * "订单号：A1" with the QQ label and tip, while type "wx" or null with no uuid hides the order
     * line and shows the WeChat texts.
     */
    private void showQrCode(final String url, final String type, final ImageView imageView) {
        if (!StringUtils.isEmpty(orderUuid)) {
            orderUuidText.setVisibility(View.VISIBLE);
            orderUuidText.setText(String.format("订单号：%s", orderUuid));
        } else {
            orderUuidText.setVisibility(View.GONE);
        }

        if ("qq".equals(type)) {
            labelText.setText("QQ客服");
            tipsText.setText("使用『QQ扫一扫』扫码添加");
        } else {
            labelText.setText("微信客服");
            tipsText.setText("使用『微信扫一扫』扫码添加");
        }

        // Glide.with(this) ties the load to this fragment's lifecycle; the gray color shows until
        // the image arrives.
        Glide.with(this).load(url).placeholder(android.R.color.darker_gray).into(imageView);
    }

    public static CustomerServiceFragment newInstance(String type) {
        CustomerServiceFragment fragment = new CustomerServiceFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the dialog's title bar; a theme of 0 keeps the default theme.
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = getArguments();

        // If arguments or keys are missing, type and orderUuid stay null.
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }

            if (bundle.containsKey("orderUUID")) {
                orderUuid = bundle.getString("orderUUID");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_service, container, false);
        afterCreateView(view);
        return view;
    }
}
