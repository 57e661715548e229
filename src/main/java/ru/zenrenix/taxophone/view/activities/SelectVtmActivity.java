/*
 * Lists taxi company groups from VtmGroupManager, narrowed to those containing the preselected
 * city when one is set. The start methods differ only in what they write to VtmGroupManager first:
 * startWithSelection and startWithoutSelection set the visible flag, startWithCurrentCity also
 * copies the checked item into the preselected slot, and startDirect changes nothing. Choosing a
 * group stores it, marks the group's copy of the preselected city, sets the loaded flag and opens
 * TaxiCompanyActivity. An empty list brings up the network error dialog, whose callbacks this
 * class handles.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class SelectVtmActivity extends RestartActivity implements NetworkErrorDialog.Listener {

    private VtmAdapter vtmAdapter;
    /**
     * Starts as an empty list, not null, and is replaced by loadGroups.
     */
    private List<VtmCompany> groups = Collections.emptyList();

    public static void startWithoutSelection(Context context) {
        VtmGroupManager.getInstance().setVisible(false);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startWithSelection(Context context) {
        VtmGroupManager.getInstance().setVisible(true);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startWithCurrentCity(Context context) {
        VtmGroupManager.getInstance().setVisible(false);

        VtmGeoObject geoObject = VtmGroupManager.getInstance().findCheckedItem();
        VtmGroupManager.getInstance().setPreselectedItem(geoObject);

        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startDirect(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        setupTopBar();
        setupRecycler();

        loadGroups();
    }

    private void setupTopBar() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setClickListener(this::onBackClick);
    }

    private void setupRecycler() {
        vtmAdapter = new VtmAdapter(this);
        vtmAdapter.setOnItemClickListener(this::onGroupSelected);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(vtmAdapter);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When the visible flag is set, SelectCityActivity is started and this screen finishes;
        // super.onBackPressed still runs afterwards in both cases.
        if (VtmGroupManager.getInstance().isVisible()) {
            SelectCityActivity.start(this);
            finish();
        }

        super.onBackPressed();
    }

    private void onGroupSelected(int index) {
        VtmGroupManager.getInstance().setSelectedGroup(groups.get(index));
        // Null when the group has no geo object equal to the preselected city; the group is then
        // stored without marking any item.
        VtmGeoObject geoObject = findSelectedCity(index);
        if (geoObject != null) {
            VtmGroupManager.getInstance().markSelectedItem(geoObject);
            VtmGroupManager.getInstance().setPreselectedItem(geoObject);
        }
        // Set whether or not a matching city was found.
        VtmGroupManager.getInstance().setLoaded(true);
        TaxiCompanyActivity.openWithCurrentCompany(this);
        finish();
    }

    private VtmGeoObject findSelectedCity(int index) {

        if (groups == null) {
            return null;
        }

        VtmCompany company = groups.get(index);
        if (company == null) {
            return null;
        }

        List<VtmGeoObject> geoObjects = groups.get(index).getGeoObjects();
        if (geoObjects == null || geoObjects.isEmpty()) {
            return null;
        }

        VtmGeoObject preselectedCity = VtmGroupManager.getInstance().getPreselectedItem();
        // Example: preselected X and group objects [Y, X] return the group's own X; with no
        // preselected city, equals(null) is false for any equals keeping its contract, so null is
        // returned.
        for (VtmGeoObject vtmGeoObject : groups.get(index).getGeoObjects()) {
            if (vtmGeoObject.equals(preselectedCity)) {
                return vtmGeoObject;
            }
        }

        return null;
    }

    private void loadGroups() {

        VtmGeoObject preselectedCity = VtmGroupManager.getInstance().getPreselectedItem();
        if (preselectedCity != null) {
            // A preselected city narrows the list to groups containing it; without one, getGroups
            // supplies the list.
            groups = VtmGroupManager.getInstance().getGroupsContaining(preselectedCity);
        } else {
            groups = VtmGroupManager.getInstance().getGroups();
        }

        if (!groups.isEmpty()) {
            vtmAdapter.setItems(groups);
        } else {
            // An empty result is treated as a network problem; the dialog's choices arrive through
            // the Listener methods below.
            showNetworkErrorDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache as the screen goes away.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onTryAgain() {
        // Retry restarts the app through restartApp rather than reloading this list.
        restartApp();
    }

    @Override
    public void onChooseAnotherVtm() {
        // Пустой обработчик – мы уже и так здесь
    }

    @Override
    public void onCall() {
        // Calls only when a cached default phone is neither null nor empty; otherwise nothing
        // happens and the screen stays.
        String cachedPhone = OfficeInfoRepository.getInstance().getDefaultPhone();
        if (!TextUtils.isEmpty(cachedPhone)) {
            PhoneUtils.call(this, cachedPhone);
            finish();
        }
    }
}
