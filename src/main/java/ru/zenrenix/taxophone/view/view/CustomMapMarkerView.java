package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Класс, описывающий кастомизированный маркер карты<br>
 * Суть в том, что в данном маркере мы можем добавить кастомные view внутрь маркера (например, добавить ImageView)
 * <p>
 * Для работы с {@link CustomMapMarkerView} используем следующее:
 * {@link CustomMapMarkerView#setImageViewDrawable(List)}
 * {@link CustomMapMarkerView#setRootViewLayoutResource(int)}
 * <p>
 * Обновление маркера происходит следующим образом: {@link CustomMapMarkerView#refresh()}
 */
public class CustomMapMarkerView extends BaseView {

    private ViewGroup rootViewContainer;
    private int rootViewLayoutResource;
    private List<ImageView> imageViews = new ArrayList<>();

    public CustomMapMarkerView(Context context) {
        super(context);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void refresh() {
        // Does nothing until inflateLayout has run and found the container.
        if(rootViewContainer != null) {
            // Clears the container first so a refresh never adds the same images twice.
            rootViewContainer.removeAllViews();
            for(ImageView imageView : imageViews) {
                rootViewContainer.addView(imageView);
            }
        }
    }

    /**
     * setRootViewLayoutResource must be called first; the layout must hold a view with the id
     * marker_with_custom_view_container.
     */
    public void inflateLayout() {
        View rootLayout = LayoutInflater.from(getContext()).inflate(rootViewLayoutResource, this, true);
        rootViewContainer = rootLayout.findViewById(R.id.marker_with_custom_view_container);
    }

    /**
     * Keeps the list given; the images are only shown on the next refresh.
     */
    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    public void setRootViewLayoutResource(int rootViewLayoutResource) {
        this.rootViewLayoutResource = rootViewLayoutResource;
    }
}
