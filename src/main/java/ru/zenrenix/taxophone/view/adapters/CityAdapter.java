/*
 * Shows a list of VtmGeoObject cities in a RecyclerView, one list_item_city row each, with the
 * name in the accent color when the city is enabled and in the primary text color otherwise.
 * setCities replaces the whole list and redraws every row, and each bound row hands its container
 * and position to bindClickListener from ClickableAdapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class CityAdapter extends ClickableAdapter<CityAdapter.CityViewHolder> {

    /**
     * Starts empty so getItemCount is 0 before setCities is called; the list passed to setCities
     * is stored as given and must not be null, since getItemCount calls size() on it without a
     * check.
     */
    private List<VtmGeoObject> cities = new ArrayList<>();

    /**
     * Used only to resolve the two title colors in bind.
     */
    private Context context;

    public CityAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(v);
    }

    public void setCities(List<VtmGeoObject> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView title;

        CityViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.item_city_view);
            title = view.findViewById(R.id.item_city_title);
        }

        void bind(VtmGeoObject city, int position) {
            title.setText(city.getName());

            if (city.isEnabled())
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
            else
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

            // Called on every bind with the current position, so a reused row is bound to the
            // position it now shows.
            bindClickListener(container, position);
        }
    }
}
