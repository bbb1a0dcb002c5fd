/*
 * Fills the ProgressImageView field of a CarouselImageHolder from its item view when
 * ButterKnife.bind runs in the holder's constructor, and nulls the field on unbind.
 */
package com.evtetia.groupup.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.widgets.ProgressImageView;

public class ImageCarouselAdapter$CarouselImageHolder$$ViewBinder<T extends ImageCarouselAdapter.CarouselImageHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_carousel_image, "field 'carouselImage'");
    // castView converts the found View to the field's ProgressImageView type.
    target.carouselImage = finder.castView(view, R.id.item_carousel_image, "field 'carouselImage'");
  }

  @Override
  public void unbind(T target) {
    target.carouselImage = null;
  }
}
