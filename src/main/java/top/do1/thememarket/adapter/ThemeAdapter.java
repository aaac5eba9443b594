/*
 * Binds AppProduct items into item_theme grid cells. Each cell gets a discount countdown label, a
 * Glide thumbnail with a grey placeholder and the name, and ib_discount_count is registered for
 * child clicks.
 */
package top.do1.thememarket.adapter;

import app.model.AppProduct;

import android.content.Context;
import android.widget.ImageView;

import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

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

        // With no discount end time there is no countdown label at all.
        if (StringUtils.isEmpty(discountEnd)) {
            helper.setVisible(R.id.tv_discount_datetime, false);
        } else {
            // getTimeSpanByNow gives the end time minus now in milliseconds, so zero or less means
            // the end has passed. The label then counts down to the millis from
            // app.theme.TimeUtils.getEndOfDayMillis instead, turned back into a string.
            long deltaMillis = TimeUtils.getTimeSpanByNow(discountEnd, TimeConstants.MSEC);
            if (deltaMillis <= 0) {
                discountEnd = TimeUtils.millis2String(app.theme.TimeUtils.getEndOfDayMillis());
            }

            String discountString = TimeUtils.getFitTimeSpanByNow(discountEnd, 3);
            // Shows the discount title plus the remaining time in up to three units. The label is
            // hidden when the span text is "-" or empty.
            if ("-".equals(discountString) || "".equals(discountString)) {
                helper.setVisible(R.id.tv_discount_datetime, false);
            } else {
                helper.setVisible(R.id.tv_discount_datetime, true);
                helper.setText(R.id.tv_discount_datetime, theme.getDiscountTitle() + "剩" + discountString);
            }
        }


        Glide.with(context)
                .load(theme.getThumbnailPath1ThumbnailUrl())
                .placeholder(android.R.color.darker_gray)
                .into((ImageView) helper.getView(R.id.iv_thumbnail));

        helper.setText(R.id.tv_name, theme.getName())
                .addOnClickListener(R.id.ib_discount_count);
    }
}
