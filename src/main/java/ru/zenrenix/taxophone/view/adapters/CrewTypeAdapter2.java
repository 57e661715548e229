/*
 * Shows a list of crew types as rows with a name, a cost-per-km description, a remote image and a
 * radio-style mark. Selection is not stored here. Every bind asks the CrewTypeManager singleton
 * for the selected type, so rows reflect a new selection only when they are rebound, for example
 * after setCrewTypes triggers a full refresh. Both the row and its description get click listeners
 * for the bound position, and the description is trimmed to six lines once it has been laid out.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class CrewTypeAdapter2 extends ClickableAdapter<CrewTypeAdapter2.CrewTypeViewHolder> {

    /**
     * Null until setCrewTypes is called. getItemCount reports zero in that case, and
     * onBindViewHolder reads entries from it by position.
     */
    private List<CrewType> crewTypes;
    private Context context;

    public CrewTypeAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew, parent, false);
        return new CrewTypeViewHolder(view);
    }

    /**
     * Keeps the given list itself rather than a copy and then redraws every row, so later changes
     * to that list show only after another refresh.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CrewTypeViewHolder holder, int position) {
        holder.bind(crewTypes.get(position), position);
    }

    @Override
    public int getItemCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        }

        return 0;
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar loadProgress;
        private ImageView groupImage;
        private TextView nameText;
        private TextView descText;
        private ImageView checkIcon;
        private View root;

        public CrewTypeViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            nameText = itemView.findViewById(R.id.crew_group_name);
            checkIcon = itemView.findViewById(R.id.crew_group_check);
            loadProgress = itemView.findViewById(R.id.image_load_wait_bar);
            groupImage = itemView.findViewById(R.id.crew_group_image);
            descText = itemView.findViewById(R.id.crew_group_desc);

            // Before Lollipop the indeterminate spinner is tinted by hand with the accent colour;
            // on later versions the drawable is left as it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                loadProgress.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.accent),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        private void bindCheck(CrewType crewType) {
            Drawable iconDrawable;

            // The radio mark is filled only when this type equals the manager's current selection.
            // A null selection gives the inactive mark.
            if (crewType.equals(CrewTypeManager.getInstance().getSelectedType())) {
                iconDrawable = ResourceUtils.getDrawable(R.drawable.icon_radio_button_active);
            } else {
                iconDrawable = ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive);
            }

            checkIcon.setImageDrawable(iconDrawable);
        }

        private void ellipsizeToLines(TextView textView, int maxLineCount) {
            // Line counts are known only after layout, so the work waits for the next global
            // layout pass. The listener removes itself first, so each call runs once.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int lineCount;

                    if (textView.getLineCount() > maxLineCount) {
                        final int lastCharShown = textView.getLayout().getLineEnd(maxLineCount - 1);

                        String modifiedText = textView.getText()
                                .subSequence(0, lastCharShown - maxLineCount) + "...";

                        textView.setText(modifiedText);
                        lineCount = maxLineCount;
                    } else {
                        // A text that already fits keeps its own line count, which setLines then
                        // fixes as the height.
                        lineCount = textView.getLineCount();
                    }

                    textView.setLines(lineCount);
                }
            });
        }

        private void bindName(CrewType crewType) {
            nameText.setText(crewType.getName());
            descText.setText(crewType.getMinCostForKmText());

            // With no selected type the name colour is not touched, so it stays as whatever the
            // view last had.
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType != null) {
                if (selectedType.equals(crewType)) {
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                }
            }
        }

        private void bindImage(CrewType crewType) {
            // The spinner is shown first. It is hidden at once for an empty path, or by the
            // request listener once loading ends.
            loadProgress.setVisibility(View.VISIBLE);
            // getImgPath must not be null here. An empty path clears any pending Glide request on
            // the view, so an older load cannot fill a recycled row.
            if (crewType.getImgPath().isEmpty()) {
                Glide.with(context).clear(groupImage);
                groupImage.setImageDrawable(null);
                loadProgress.setVisibility(View.GONE);
            } else {
                // The image is decoded at 40% of screen width with a 2:1 aspect ratio; on a
                // 1080-pixel-wide screen that is 432 by 216 pixels.
                int width = (int)(ScreenUtils.getScreenWidth() * 0.4);
                int height = (int) (width * 0.5);
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(crewType.getImgPath())
                        .override(width, height);
                requestBuilder.listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadProgress.setVisibility(View.GONE);
                        // Returning false lets Glide still apply its normal error or result
                        // handling to the image view; the listener only hides the spinner.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        loadProgress.setVisibility(View.GONE);
                        return false;
                    }
                });

                requestBuilder.into(groupImage);
            }
        }

        private void bindAlpha(CrewType crewType) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            // Full opacity only when a selection exists and matches this type by both id and name.
            // Every other row, including all rows when nothing is selected, is drawn at half
            // opacity.
            float alpha = (selectedType != null && crewType != null
                    && selectedType.getId().equals(crewType.getId()) && selectedType.getName().equals(crewType.getName()))
                    ? 1.0f
                    : 0.5f;
            root.setAlpha(alpha);
        }

        void bind(CrewType crewType, int position) {
            // A null entry leaves the holder showing whatever it last bound.
            if (crewType != null) {
                bindName(crewType);
                bindCheck(crewType);
                bindImage(crewType);
                bindClickListener(itemView, position);
                bindClickListener(descText, position);
                ellipsizeToLines(descText, 6);
                bindAlpha(crewType);
            }
        }
    }
}
