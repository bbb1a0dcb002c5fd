/*
 * Fills the three view fields of a CarouselActivityHolder from its item view and nulls them again
 * on unbind. It is driven through ButterKnife.bind in the holder's constructor.
 */
package com.evtetia.groupup.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.widgets.AutoResizeTextView;

public class ImageCarouselAdapter$CarouselActivityHolder$$ViewBinder<T extends ImageCarouselAdapter.CarouselActivityHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout; the quoted field name is used
    // in that error message.
    view = finder.findRequiredView(source, R.id.item_carousel_activity_image, "field 'carouselImage'");
    target.carouselImage = finder.castView(view, R.id.item_carousel_activity_image, "field 'carouselImage'");
    view = finder.findRequiredView(source, R.id.item_carousel_activity_scrim, "field 'scrimView'");
    // scrimView is declared as a plain View, so it is assigned without a cast.
    target.scrimView = view;
    view = finder.findRequiredView(source, R.id.item_carousel_activity_message, "field 'textView'");
    target.textView = finder.castView(view, R.id.item_carousel_activity_message, "field 'textView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields drops the holder's references to the item's views.
    target.carouselImage = null;
    target.scrimView = null;
    target.textView = null;
  }
}
