package top.do1.thememarket.ui.theme;

import android.app.Dialog;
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

import com.blankj.utilcode.util.c_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import convert.JsonConverter;

import core.ApiObserver;

import io.reactivex.disposables.Disposable;

import j1.a_2;

import java.util.Locale;

import status.ResultCode;

import top.do1.thememarket.R;

import app.theme.ThemeUtils;

import z1.i_2;

public class QrCodeDialogFragment extends BaseDialogFragment {

    private TextView orderUuidText;
    private ImageView qrCodeImage;
    private ImageView wxQrCodeImage;
    private TextView nameText;
    private TextView priceText;
    private Button refreshButton;

    private float price;
    private int themeId;
    private String themeName;

    private void loadQrCode(String orderUUID) {
        String qrCodeUrl = "http://api.example/tms/pay/qrcodeByOrderUUID?userId="
            + ThemeUtils.getDeviceSerial()
            + "&themeId=" + themeId
            + "&width=200"
            + "&height=200"
            + "&appVersionCode=" + c_2.a()
            + "&orderUUID=" + orderUUID;
        RequestBuilder<Drawable> callback = Glide.v(this).r(qrCodeUrl);
        callback.c0(5000).i0(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, i_2<Drawable> target, boolean isFirstResource) {
                Log.d(QrCodeDialogFragment.this.logTag, "onLoadFailed " + e.getMessage());
                refreshButton.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, i_2<Drawable> target, a_2
                dataSource, boolean isFirstResource) {

                return false;
            }
        }).b0(true).f(DiskCacheStrategy.b).t0(qrCodeImage);
    }

    private void onRefreshClick(View view) {
        refreshQrCode();
    }

    private void displayImage(String imageUrl, ImageView imageView) {
        // 网络图片
        Glide.v(this)
            .r(imageUrl)
            .S(android.R.color.darker_gray)
            .t0(imageView);
    }

    public static QrCodeDialogFragment newInstance(float price, int themeId, String themeName) {
        QrCodeDialogFragment fragment = new QrCodeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putFloat("themePrice", price);
        bundle.putInt("themeId", themeId);
        bundle.putString("themeName", themeName);
        fragment.L1(bundle);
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
        refreshButton = view.findViewById(R.id.btn_refresh_qr_code);
    }

    private void loadImageByType(String type, ImageView imageView) {
        y2.a_2.<ApiResponse<String>>l("http://api.example/tms/pay/getImage")
            .params("type", type)
            .cacheKey("image_" + type)
            .cacheMode(a3.b_2.FIRST_CACHE_THEN_REQUEST)
            .converter(new JsonConverter<ApiResponse<String>>(new w2.a_2<ApiResponse<String>>() {}.e()))
            .adapt(new l3.b_2<>())
            .f(x4.a_2.a())
            .c(p4.a_2.a())
            .a(new ApiObserver<i3.e_2<ApiResponse<String>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(i3.e_2<ApiResponse<String>> response) {
                    if (response.a().code == ResultCode.SUCCESS.code()) {
                        String imageUrl = response.a().data;
                        QrCodeDialogFragment.this.displayImage(imageUrl, imageView);
                    }
                }
            });
    }

    private void fetchOrderUuid() {
        y2.a_2.<ApiResponse<String>>l("http://api.example/tms/order/getOrderUUID")
            .cacheMode(a3.b_2.NO_CACHE)
            .converter(new JsonConverter<ApiResponse<String>>(new w2.a_2<ApiResponse<String>>() {}.e()))
            .adapt(new l3.b_2<>())
            .f(x4.a_2.a())
            .c(p4.a_2.a())
            .a(new ApiObserver<i3.e_2<ApiResponse<String>>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    addDisposable(d);
                }

                @Override
                public void onNext(i3.e_2<ApiResponse<String>> response) {
                    if (response.a().code == ResultCode.SUCCESS.code()) {
                        String orderUUID = response.a().data;
                        orderUuidText.setText(String.format("订单号：%s", orderUUID));
                        loadQrCode(orderUUID);
                    }
                }
            });
    }

    @Override
    public void D0(Bundle savedInstanceState) {
        super.D0(savedInstanceState);

        // 隐藏header，这里的DialogFragment.STYLE_NO_TITLE 这个参数是无标题
        //这里的第二个参数是系统默认的style
        l2(STYLE_NO_TITLE, 0);
        Bundle bundle = z();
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
        if (themeId == 0) {
            d2();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
        bindViews(view);
        bindRefreshListener(view);

        //给布局设置透明背景色
        Dialog dialog = f2();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        // 显示主题的名称和订单金额
        nameText.setText(themeName);
        priceText.setText(String.format(Locale.getDefault(), "￥%.1f", price).replace(".0", ""));

        fetchOrderUuid();
        loadImageByType("bao_zan_shop_qrcode", wxQrCodeImage);

        return view;
    }
}
