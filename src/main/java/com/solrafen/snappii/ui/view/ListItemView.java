/*
 * Renders one list item's detail page inside a ScrollView, placing labels, images and add-to-cart
 * buttons at the positions configured for the list item control. The constructor looks that
 * control up in the app config and keeps its page controls. Nothing is drawn until setValue
 * supplies an item, which rebuilds the page from scratch. Label text and image addresses come from
 * the item's fields by tag. The cart button opens a confirm dialog that adds or increments a
 * shopping-cart entry, or shows an error alert when the app has no cart.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.snappii.geo_stamp.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ShoppingCart;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListItem;

import java.util.List;

public class ListItemView extends ScrollView implements SView<SListItem> {

    private static final String TAG = ListItemView.class.getName();
    private String controlId;
    private SnappiiFrame frame;
    private SListItem item;
    /**
     * Field layout of the page, read once from the config at construction.
     */
    private List<ListFieldControl> pageControls;
    private Config config;

    public ListItemView(Context context, String controlId) {
        super(context);
        // Throws ClassCastException if the id belongs to another control type.
        ListItemControl listItem = (ListItemControl) SnappiiApplication.getConfig().getControlById(controlId);
        this.config = SnappiiApplication.getConfig();
        this.controlId = controlId;
        this.frame = listItem.getFrame();
        this.pageControls = listItem.getPageControls();
    }

    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("addToCartMessage"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Name and price are read from the current item when Yes is clicked, not
                        // when the dialog is built.
                        String name = item.getFieldByTag("<Name>");
                        String price = item.getFieldByTag("<Price>");

                        ShoppingCart shoppingCart = SnappiiApplication.getInstance().getShoppingCart();
                        ShoppingCartItem cartItem = shoppingCart.getItem(name, price);
                        // A matching entry only has its count raised; its price and taxed flag
                        // stay as they were when it was first added.
                        if (cartItem != null) {
                            cartItem.setCount(cartItem.getCount() + 1);
                        } else {
                            cartItem = new ShoppingCartItem();
                            cartItem.setName(name);
                            cartItem.setPrice(price);
                            cartItem.setTaxed(item.isTaxed());
                            cartItem.setCount(1);
                            shoppingCart.add(cartItem);
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    private void init() {

        // Starting from an empty view on each setValue keeps the views of a previous item from
        // stacking up.
        this.removeAllViews();

        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Types are matched exactly, and a type that matches no branch adds no view.
        for (ListFieldControl ctrl : pageControls) {
            String type = ctrl.getControlType();

            if ("Label".equals(type)) {
                EllipsizingTextView textView = new EllipsizingTextView(getContext());

                String tag = ctrl.getText();
                textView.setText(item.getFieldByTag(tag));

                textView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
                textView.setSingleLine(false);
                textView.setGravity(Gravity.LEFT);
                textView.setTypeface(StylingUtils.getAppTypeFace());


                // The font size is capped at the frame height in pixels, so size 24 in an
                // 18px-high frame becomes 18. A size that is not a number throws
                // NumberFormatException.
                float fontSize = Math.min(Float.parseFloat(ctrl.getFontSize()), ctrl.getFrame().getHeight());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                if (!"<Details2>".equals(tag)) {
                    // setTextSize must come first, because getLineHeight uses the current size. A
                    // 50px frame with a 20px line height allows 2 lines, and a frame shorter than
                    // one line still allows 1. The <Details2> tag gets no limit, so it can grow
                    // downward since its height wraps content.
                    int maxLines = (int) (ctrl.getFrame().getHeight() / textView.getLineHeight());
                    if (maxLines == 0) {
                        maxLines = 1;
                    }

                    textView.setMaxLines(maxLines);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();
                rl.addView(textView, params);
            }

            if ("Image".equals(type)) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ScaleType.FIT_CENTER);

                DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
                // Spaces are escaped as %20 before fetching; other characters pass through
                // unchanged.
                String url = item.getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                dm.fetchDrawableOnThread(url, image);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), (int) ctrl.getFrame().getHeight());
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();
                rl.addView(image, params);
            }

            if ("AddToCartButton".equals(type)) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ScaleType.FIT_XY);
                image.setBackgroundResource(R.drawable.not_loaded_image);
                // The button image URL comes straight from the control, not from an item field, so
                // every item shows the same button.
                String url = ctrl.getUrl().replace(" ", "%20");
                SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(url, image);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), (int) ctrl.getFrame().getHeight());
                params.leftMargin = (int) ctrl.getFrame().getLeft();
                params.topMargin = (int) ctrl.getFrame().getTop();

                rl.addView(image, params);

                image.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Whether a cart exists is checked at click time, not when the page is
                            // built.
                            if (SnappiiApplication.getConfig().isShoppingCartExist()) {
                                createDialog();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();
                                alertDialog.setTitle(Utils.getLocalString("addToCartErrorTitle"));
                                alertDialog.setMessage(Utils.getLocalString("addToCartErrorMessage"));
                                // The empty listener only lets OK dismiss the alert.
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                alertDialog.show();
                            }
                        } catch (Exception exc) {
                            Log.e(TAG, "On add to cart", exc);
                        }
                    }
                });
            }
        }

        this.addView(rl);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public SListItem getValue() {
        return item;
    }

    @Override
    public void setValue(SListItem value) {
        // A null value is stored and the previous views are removed, so no stale item is shown.
        item = value;
        if (value != null) {
            init();
        } else {
            removeAllViews();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }
}
