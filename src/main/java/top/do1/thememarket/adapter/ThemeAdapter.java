package top.do1.thememarket.adapter;

import app.model.AppProduct;

import android.content.Context;
import android.widget.ImageView;

import com.blankj.utilcode.util.o_2;
import com.blankj.utilcode.util.q_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.theme.TimeUtils;

import top.do1.thememarket.R;

public class ThemeAdapter extends BaseQuickAdapter<AppProduct, BaseViewHolder> {

    private Context context;

    public ThemeAdapter(Context context) {
        super(R.layout.item_theme);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, AppProduct theme) {
        if (theme == null) {
            return;
        }

        String discountEnd = theme.getDiscountDatetimeEnd();

        if (o_2.a(discountEnd)) {
            helper.setVisible(R.id.tv_discount_datetime, false);
        } else {
            long deltaMillis = q_2.i(discountEnd, 1);
            if (deltaMillis <= 0) {
                discountEnd = q_2.k(TimeUtils.getEndOfDayMillis());
            }

            String discountString = q_2.d(discountEnd, 3);
            if ("-".equals(discountString) || "".equals(discountString)) {
                helper.setVisible(R.id.tv_discount_datetime, false);
            } else {
                helper.setVisible(R.id.tv_discount_datetime, true);
                helper.setText(R.id.tv_discount_datetime, theme.getDiscountTitle() + "剩" + discountString);
            }
        }


        ((RequestBuilder) Glide.with(context)
                .load(theme.getThumbnailPath1ThumbnailUrl())
                .placeholder(android.R.color.darker_gray))
                .into((ImageView) helper.getView(R.id.iv_thumbnail));

        helper.setText(R.id.tv_name, theme.getName());
    }
}
