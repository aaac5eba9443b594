/*
 * Shows a payment dialog for one theme: it asks the server for a fresh order UUID, shows it, and
 * then loads a QR code image built for that order, the device serial, the theme id and the app
 * version. A second image, looked up by type from the server, is loaded next to it. Failure to get
 * the order UUID or the QR image brings back the refresh button, and a refresh starts the whole
 * chain again from a new order UUID. Network subscriptions are handed to addDisposable so the base
 * class can manage them.
 */
package top.do1.thememarket.ui.theme;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiResponse;

import base.BaseDialogFragment;

import click.ClickGuard;

import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okrx2.adapter.ObservableResponse;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import convert.JsonConverter;

import app.theme2.ApiErrorObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.load.DataSource;

import java.util.Locale;

import status.ResultCode;

import top.do1.thememarket.R;

import app.theme.ThemeUtils;

import com.bumptech.glide.request.target.Target;

public class QrCodeDialogFragment extends BaseDialogFragment {

    private TextView orderUuidText;
    private ImageView qrCodeImage;
    private ImageView wxQrCodeImage;
    private TextView nameText;
    private TextView priceText;
    private Button refreshButton;

    /**
     * Copied from the arguments in onCreate; they keep their defaults (0 or null) when a key is
     * missing, and a themeId of 0 makes onCreateView close the dialog.
     */
    private float price;
    private int themeId;
    private String themeName;

    /**
     * Builds the image URL by hand from the current device serial, themeId, a fixed 200 by 200
     * size, the app version code and the given order UUID, so each new order gives a different URL
     * and a different QR image.
     */
    private void loadQrCode(String orderUUID) {
        String qrCodeUrl = "https://api.example/tms/pay/qrcodeByOrderUUID?userId="
            + ThemeUtils.getDeviceSerial()
            + "&themeId=" + themeId
            + "&width=200"
            + "&height=200"
            + "&appVersionCode=" + AppUtils.getAppVersionCode()
            + "&orderUUID=" + orderUUID;
        // The 5000 ms timeout, skipMemoryCache and DiskCacheStrategy.NONE make Glide fetch the QR
        // code from the network each time, so an older order's code is never shown from a cache.
        Glide.with(this).load(qrCodeUrl).timeout(5000).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.d(QrCodeDialogFragment.this.logTag, "onLoadFailed " + e.getMessage());
                // A failed or timed-out image load is the second way the user gets the refresh
                // button back, besides a failed order UUID request.
                refreshButton.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                dataSource, boolean isFirstResource) {

                // Returning false lets Glide go on and put the drawable into qrCodeImage itself.
                return false;
            }
        }).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(qrCodeImage);
    }

    private void onRefreshClick(View view) {
        refreshQrCode();
    }

    /**
     * Shows a dark gray placeholder until the image arrives; this load keeps Glide's default
     * caching, unlike the QR code.
     */
    private void displayImage(String imageUrl, ImageView imageView) {
        // 网络图片
        Glide.with(this)
            .load(imageUrl)
            .placeholder(android.R.color.darker_gray)
            .into(imageView);
    }

    /**
     * The bundle keys must match the ones onCreate reads back; a themeId of 0 here would close the
     * dialog as soon as its view is created.
     */
    public static QrCodeDialogFragment newInstance(float price, int themeId, String themeName) {
        QrCodeDialogFragment fragment = new QrCodeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putFloat("themePrice", price);
        bundle.putInt("themeId", themeId);
        bundle.putString("themeName", themeName);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindRefreshListener(View view) {
        view.findViewById(R.id.btn_refresh_qr_code).setOnClickListener(this::onRefreshClick);
    }

    private void bindViews(View view) {
        orderUuidText = view.findViewById(R.id.tv_order_uuid);
        qrCodeImage = view.findViewById(R.id.iv_qr_code);
        wxQrCodeImage = view.findViewById(R.id.iv_qr_code_wx);
        nameText = view.findViewById(R.id.tv_name);
        priceText = view.findViewById(R.id.tv_price);
        // The same view that bindRefreshListener wires to onRefreshClick; its visibility is what
        // signals a failed step to the user.
        refreshButton = view.findViewById(R.id.btn_refresh_qr_code);
    }

    private void loadImageByType(String type, ImageView imageView) {
        // Asks the server for an image URL by type and caches the answer under a key per type.
        // With FIRST_CACHE_THEN_REQUEST onNext can run twice, once with the cached URL and once
        // with the network one, so the image may be set twice; a non-success code leaves the view
        // with no image.
        OkGo.<ApiResponse<String>>get("https://api.example/tms/pay/getImage")
            .params("type", type)
            .cacheKey("image_" + type)
            .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
            .converter(new JsonConverter<ApiResponse<String>>(new TypeToken<ApiResponse<String>>() {}.getType()))
            .adapt(new ObservableResponse<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiErrorObserver<Response<ApiResponse<String>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(Response<ApiResponse<String>> response) {
                    if (response.body().code == ResultCode.SUCCESS.code()) {
                        String imageUrl = response.body().data;
                        QrCodeDialogFragment.this.displayImage(imageUrl, imageView);
                    }
                }
            });
    }

    /**
     * The first step of every QR code load: NO_CACHE makes each call return a fresh order UUID,
     * which is then passed to loadQrCode.
     */
    private void fetchOrderUuid() {
        OkGo.<ApiResponse<String>>get("https://api.example/tms/order/getOrderUUID")
            .cacheMode(CacheMode.NO_CACHE)
            .converter(new JsonConverter<ApiResponse<String>>(new TypeToken<ApiResponse<String>>() {}.getType()))
            .adapt(new ObservableResponse<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiErrorObserver<Response<ApiResponse<String>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(Response<ApiResponse<String>> response) {
                    if (response.body().code == ResultCode.SUCCESS.code()) {
                        String orderUUID = response.body().data;
                        // The order number is shown before the QR image is requested, so it is
                        // visible even if that image then fails.
                        orderUuidText.setText(String.format("订单号：%s", orderUUID));
                        loadQrCode(orderUUID);
                    } else {
                        // A server code other than success stops the chain here and offers a retry
                        // through the refresh button.
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // The base observer's error handling runs first, then the refresh button is
                    // shown so the user can ask for a new order.
                    refreshButton.setVisibility(View.VISIBLE);
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏header，这里的DialogFragment.STYLE_NO_TITLE 这个参数是无标题
        //这里的第二个参数是系统默认的style
        setStyle(STYLE_NO_TITLE, 0);
        // setStyle has to come before the dialog is built, which is why it sits in onCreate ahead
        // of reading the arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("themePrice")) {
                price = bundle.getFloat("themePrice");
            }
            if (bundle.containsKey("themeId")) {
                themeId = bundle.getInt("themeId");
            }
            if (bundle.containsKey("themeName")) {
                themeName = bundle.getString("themeName");
            }
        }
    }

    /**
     * Ignores taps that ClickGuard reports as too fast for the refresh button id, then hides the
     * button for as long as a new order UUID and QR code are loading.
     */
    public void refreshQrCode() {
        // 忽略快速重复点击
        if (ClickGuard.isFastClick(R.id.btn_refresh_qr_code)) {
            return;
        }
        refreshButton.setVisibility(View.GONE);
        fetchOrderUuid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a theme id there is nothing to pay for, so the dialog is dismissed and no view
        // is returned.
        if (themeId == 0) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
        bindViews(view);
        bindRefreshListener(view);

        //给布局设置透明背景色
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the layout's own shape and edges show
                // instead of the default dialog frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        // 显示主题的名称和订单金额
        nameText.setText(themeName);
        // The price gets one decimal and a trailing ".0" or ",0" is cut off: 12.0 becomes "￥12.0"
        // and then "￥12", 12.5 stays "￥12.5", and 12.49 is rounded to "￥12.5".
        priceText.setText(String.format(Locale.getDefault(), "￥%.1f", price).replaceAll("[.,]0$", ""));

        // Both network loads start as soon as the view exists; the order UUID chain and the side
        // image do not depend on each other.
        fetchOrderUuid();
        loadImageByType("bao_zan_shop_qrcode", wxQrCodeImage);

        return view;
    }
}
