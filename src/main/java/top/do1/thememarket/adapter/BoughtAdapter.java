/*
 * Binds each purchased AppProduct into an item_bought row. Glide loads the thumbnail, the name and
 * description fill their text views, and the version field shows a note only when
 * TouchEffectManager reports an update; btn_detail clicks are registered as child clicks for the
 * owner to handle.
 */
package top.do1.thememarket.adapter;

import app.model.AppProduct;

import android.content.Context;
import android.widget.ImageView;

import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.theme.TouchEffectManager;

import top.do1.thememarket.R;

public class BoughtAdapter extends
        BaseQuickAdapter<AppProduct, BaseViewHolder> {

    private Context context;

    public BoughtAdapter(Context context) {
        super(R.layout.item_bought);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, AppProduct theme) {
        if (theme == null) {
            return;
        }

        String themePackageName = theme.getPackageName();
        Glide.with(context)
                .load(theme.getThumbnailPath1ThumbnailUrl())
                .into((ImageView) helper.getView(R.id.iv_thumbnail));

        // Stays empty when there is no update, so a recycled row loses any old note. Otherwise it
        // reads e.g. 有更新(1.0 -> 1.1): the version installed on the device, then the product's
        // version.
        String updateTips = "";
        if (TouchEffectManager.isUpdateAvailable(theme)) {
            updateTips = String.format("有更新(%s -> %s)", AppUtils.getAppVersionName(themePackageName), theme.getVersionName());
        }
        helper.setText(R.id.tv_version_name, updateTips)
                .setText(R.id.tv_name, theme.getName())
                .setText(R.id.tv_description, theme.getDescription())
                .addOnClickListener(R.id.btn_detail);
    }
}
