package ru.zenrenix.taxophone.vtm.group;

import android.location.Location;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.geo.GeoUtils;
import ru.zenrenix.taxophone.vtmgroup.selection.SelectionRestorer;
import ru.zenrenix.taxophone.vtmgroup.selection.SelectionStore;
import ru.zenrenix.taxophone.vtmgroup.selection.VtmGroupLoader;
import ru.zenrenix.taxophone.tracking.TrackingFacade;

/**
 * Process-wide holder of the loaded group info, the checked group and item, and the view flags;
 * callers reach it through getInstance.
 */
@SuppressWarnings({"CheckReturnValue", "WeakerAccess", "unused"})
public class VtmGroupManager {

    //Singleton instance
    private static VtmGroupManager instance;

    //VTM group info
    private VtmGroupInfo groupInfo;
    // Set by setPreselectedItem, which also sets locked; nothing here clears either of them.
    private VtmGeoObject preselectedItem;
    private VtmCompany selectedGroup;

    //Subject emits the group that was selected
    private PublishSubject<VtmCompany> selectionSubject = PublishSubject.create();

    //State flags
    private boolean enabled;
    private boolean visible;
    private boolean expanded;

    private boolean loaded;

    //Set once an item has been preselected; disables nearest item search
    private boolean locked;

    //Доступ к Singleton'у
    public static VtmGroupManager getInstance() {
        // Lazy creation without synchronization, so two threads calling this at once could each
        // build an instance.
        if (instance == null) {
            instance = new VtmGroupManager();
        }

        return instance;
    }

    private VtmGroupInfo applyInfo(VtmGroupInfo groupInfo) throws Exception {
        this.groupInfo = groupInfo;

        // Tracking and selection restore run only after the field is assigned, because both read
        // the info that has just been stored.
        TrackingFacade.getInstance().trackGroupInfo(this.groupInfo);

        SelectionRestorer.restoreSelection(this.groupInfo);

        return groupInfo;
    }

    public VtmGroupInfo saveGroupInfo(VtmGroupInfo groupInfo) {
        try {
            applyInfo(groupInfo);
        } catch (Exception e) {
            // Rethrows the checked exception from applyInfo unwrapped, so this method can serve as
            // a non-throwing callback yet still fail with the original exception.
            throw sneakyThrow(e);
        }

        return groupInfo;
    }

    public io.reactivex.Completable loadGroupInfo() {
        // Once info is held, nothing is fetched again; a reload needs groupInfo cleared first, and
        // nothing here clears it.
        if (groupInfo != null) {
            return Observable.empty().ignoreElements();
        }else{
            return Maybe
                    .fromCallable(VtmGroupLoader::fetch)
                    .map(new GroupInfoSaver(this))
                    .ignoreElement();
        }
    }

    //Пометить итем как предвыбранный
    public void setPreselectedItem(VtmGeoObject item) {
        this.locked = true;
        this.preselectedItem = item;
    }

    //Вернуть предвыбранный итем
    public VtmGeoObject getPreselectedItem() {
        return this.preselectedItem;
    }

    //Сохранить текущую группу выбранной
    public void setSelectedGroup(VtmCompany group){
        this.selectedGroup = group;
    }

    //Вернуть выбранную группу
    public VtmCompany getSelectedGroup(){
        return this.selectedGroup;
    }

    //Индикации
    public boolean isInfoMissing() {
        return groupInfo == null;
    }
    public boolean isLoaded() {
        return loaded;
    }
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public boolean isExpanded(){
        return expanded;
    }
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    public boolean hasGroups() {
        return !getGroups().isEmpty();
    }
    public boolean hasItems() {
        return !getAvailableItems(true).isEmpty();
    }


    /**
     *  Поиск отмеченного итема
     * */
    public VtmGeoObject findCheckedItem() {
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return null;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null || _group.getGeoObjects() == null) continue;
            for (VtmGeoObject _item : _group.getGeoObjects()) {
                if (_item == null) continue;
                if (_item.isEnabled()) {
                    return _item;
                }
            }
        }

        return null;
    }

    /**
     *  Получение отмеченного итема в отмеченной группе
     * */
    public VtmGeoObject findCheckedItemInSelectedGroup() {
        // Runs through the singleton rather than this, which is the same object whenever only
        // getInstance creates managers.
        VtmGroupManager gm = VtmGroupManager.getInstance();
        VtmCompany _g = gm.findCheckedGroup();
        if (_g == null || _g.getGeoObjects() == null) {
            return null;
        }

        for (VtmGeoObject _i : _g.getGeoObjects()) {
            if (_i == null) continue;
            if (_i.isEnabled()) {
                return _i;
            }
        }

        return null;
    }

    /**
     *  Поиск отмеченной группы
     * */
    public VtmCompany findCheckedGroup() {
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return null;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null) continue;
            if (_group.isActive()) {
                return _group;
            }
        }

        return null;
    }

    private VtmCompany findGroup(String key){
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return null;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null) continue;
            // A group with a null tm key throws NullPointerException here instead of being
            // skipped.
            if (_group.getTmKey().equals(key)){
                return _group;
            }
        }

        return null;
    }



    /**
     *  Назначить отмеченную группу по имени
     * */
    public void selectGroupByName(String groupName){
        VtmCompany group = findGroup(groupName);

        if (group != null) {
            selectGroup(group);
        }
    }

    public String getCheckedGroupName(){
        // Calls findCheckedGroup twice; both calls give the same group unless another thread
        // changes the active flags in between.
        return findCheckedGroup() != null ? findCheckedGroup().getTmKey() : null;
    }

    public void selectGroupOfCheckedItem(){
        VtmGeoObject item = findCheckedItem();
        List<VtmCompany> containedIn = getGroupsContaining(item);

        // With no checked item, or an item found in several groups, the selection stays as it is.
        if (containedIn.size() == 1){
            selectGroup(containedIn.get(0));
        }
    }

    /**
     * Назначить отмеченный гео объект
     * @param object - итем для отметки
     * */
    public void selectSubItem(VtmGeoObject object) {

        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null || _group.getGeoObjects() == null) continue;
            for (VtmGeoObject _item : _group.getGeoObjects()) {
                if (_item == null) continue;
                //Найден нужный итем
                if (_item.hasSameId(object)) {
                    _item.setEnabled(true);
                    SelectionStore.setSelectedCity(_item);
                    continue;
                }else {
                    _item.setEnabled(false);
                }
            }
        }
    }

    /**
     *  Назначить отмеченную группу
     * */
    public void selectGroup(VtmCompany group) {
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return;
        }
        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null) continue;

            //Найдена нужная группа
            if (_group.equals(group)){
                _group.setActive(true);
                SelectionStore.setLastProgram(_group);
                // Subscribers are notified only for the group that matched, after it is active and
                // stored.
                selectionSubject.onNext(_group);
            } else {
                _group.setActive(false);
            }
        }
    }



    /**
     * Входит ли отмеченный итем ровно в одну группу
     * (если итем не отмечен — есть ли ровно одна группа)
     * @return true если группа единственная,
                false в противном случае
     * */
    public boolean hasUniqueGroupForCheckedItem() {
        List<VtmCompany> availableGroups = Collections.
                unmodifiableList(getGroups());

        List<VtmCompany> groupsContaining = new ArrayList<>();
        VtmGeoObject item = findCheckedItem();

        //Если ни один из объектов на сейчас не выбран
        if (item == null){
            // With no checked item, the answer depends only on the count of distinct non-null
            // groups.
            return availableGroups.size() == 1;
        }

        for (VtmCompany _g : availableGroups) {
            //Если нет объектов в группе
            if (_g == null || _g.getGeoObjects() == null) continue;
            //Цикл на объекты
            for (VtmGeoObject _o : _g.getGeoObjects()) {
                //Если нет объекта
                if (_o == null) continue;
                //Если текущий объекта содержится в данной группе
                if (_o.equals(item)) {
                    groupsContaining.add(_g);
                    // Each group is counted once even if the item appears in it more than once.
                    break;
                }
            }
        }

        return groupsContaining.size() == 1;
    }

    public boolean needsItemChoice() {
        //выбор нужен, если доступно больше одного итема и ни один не отмечен
        List<VtmGeoObject> availableItems = getAvailableItems(true);
        // Zero or one available item never needs a choice; a single item becomes preselected,
        // which also sets locked.
        if ( availableItems.size() <= 1) {
            //если доступен единственный — выставляем его, как предвыбранный
            if (availableItems.size() == 1 && findCheckedItem() == null){
                setPreselectedItem(availableItems.get(0));
            }
            return false;
        }
        return findCheckedItem() == null;
    }

    /**
     * Имеет ли выставленное значение несколько вхождений в разные группы
     * */
    public boolean hasMultipleGroupsForCheckedItem(){
        List<VtmCompany> availableGroups = getGroupsContaining(getPreselectedItem());
        return availableGroups.size() > 1;
    }


    /**
     * Нужно ли выбирать группу
     * */
    public boolean needsGroupChoice() {
        VtmGeoObject item = getPreselectedItem();
        List<VtmCompany> availableGroups;
        if (item != null) {
            availableGroups = getGroupsContaining(item);
        }else{
            availableGroups = getGroups();
        }

        //если доступен единственный — выставляем его
        if (availableGroups.size() == 1 && findCheckedGroup() == null) {
            if (item != null){
                selectSubItem(item);
            }
            selectGroup(availableGroups.get(0));
            return false;
        }
        return findCheckedGroup() == null;
    }



    /**
     * Выделить текущий итем, как выбранный
     * @param item - Итем для выделения
     * */
    public void markSelectedItem(VtmGeoObject item) {
        // getAvailableItems(false) also rewrites each item's enabled flag from the checked item,
        // then the loop below overrides it by id.
        VtmGroupManager vtm = VtmGroupManager.getInstance();
        List<VtmGeoObject> objects = vtm.getAvailableItems(false);

        if (objects == null || item == null) {
            return;
        }

        for (VtmGeoObject object : objects) {
            int nSelectedId = item.getId();
            int nCurrentId = object.getId();

            object.setEnabled(nSelectedId == nCurrentId);
        }
    }


    /**
     * Восстановить ранее отмеченный итем по отмеченной группе
     * @param item - Итем для восстановления
     * @return переданный итем, с id из отмеченной группы, если он в ней найден
     */
    public VtmGeoObject restoreItem(VtmGeoObject item) {
        VtmCompany checkedGroup = VtmGroupManager.getInstance().findCheckedGroup();
        if (checkedGroup == null) {
            return item;
        }

        // checkedGroup.getGeoObjects() is not null-checked here, unlike in the other loops.
        for (VtmGeoObject object : checkedGroup.getGeoObjects()) {
            if (object.equals(item)) {
                // Matching uses equals, while the id is copied from the group's object, so an
                // equal item can take a different id.
                item.setId(object.getId());
                item.setEnabled(true);
                break;
            }
        }
        return item;
    }

    /**
     * Поиск гео объекта, в зону которого попадает заданная позиция
     * @param location - Гео локация
     * @return возможный объект
     */
    public VtmGeoObject findNearestItem(Location location) {
        VtmGeoObject checkedItem = findCheckedItem();
        VtmGeoObject nearest = null;
        //Если итем уже предвыбран — ничего не ищем
        if (location != null && !locked) {
            //Ищем итем
            for (VtmGeoObject item : getAvailableItems(false)) {
                //Если точка в пределах объекта, но при этом это не текущий объект
                if (GeoUtils.isInZone(location, item) && !item.equals(checkedItem)) {
                    //Если у итема или у текущего нет позиции (либо нет текущего) — берем итем
                    if (item.getPosition() == null || checkedItem == null || checkedItem.getPosition() == null) {
                        nearest = item;
                    } else {
                        // With both positions known, the result may be the checked item itself,
                        // which the zone test otherwise skips.
                        VtmGeoObject picked = GeoUtils.pickNearest(location, item, checkedItem);
                        nearest = picked;
                    }
                }
            }
        }

        return nearest;
    }

    public void reset(){
        getInstance().selectSubItem(null);
        getInstance().selectGroup(null);
    }


    /**
     * Получение массива гео объектов
     * @param unique - если true, то в список добавится только уникальные итемы
     * @return массив гео объектов
     * */
    public List<VtmGeoObject> getAvailableItems(boolean unique) {
        List<VtmGeoObject> availableItems = new ArrayList<>();
        // The checked item is read before the loop, since the loop below resets every enabled
        // flag.
        VtmGeoObject checked = findCheckedItem();
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return availableItems;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            if (_group == null || _group.getGeoObjects() == null) continue;

            for (VtmGeoObject _item : _group.getGeoObjects()) {
                //Убираем нулевые и невидимые итемы
                if (_item == null || !_item.isVisible()) continue;
                // With unique set, equal items from later groups are skipped, so each item's first
                // occurrence is the one kept and flagged.
                if (!unique || !availableItems.contains(_item)) {
                    //Отмечаем итем, совпадающий по id с отмеченным
                    _item.setEnabled(checked != null && checked.getId() == _item.getId());

                    availableItems.add(_item);
                }
            }
        }

        return availableItems;
    }

    /**
     * Получение массива групп
     * @return список групп
     * */
    public List<VtmCompany> getGroups() {
        List<VtmCompany> availableGroups = new ArrayList<>();

        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return availableGroups;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            //Убираем нулевые итемы
            if (_group == null) continue;
            // Drops groups that are equal to one already kept; contains makes this quadratic in
            // the number of groups.
            if (!availableGroups.contains(_group)) {
                availableGroups.add(_group);
            }
        }

        return availableGroups;
    }


    /**
     * Получение списка итемов группы
     * @param groupName - Имя группы
     * @return список итемов
     * */
    public List<VtmGeoObject> getItemsOfGroup(String groupName) {
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return null;
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            //Убираем нулевые итемы
            if (_group == null || _group.getGeoObjects() == null) continue;

            //Если имена сошлись
            if (_group.getTmKey().equals(groupName)){
                return _group.getGeoObjects();
            }
        }

        return null;
    }

    // Returns an empty string rather than null when there is no info or no key matches.
    public String getGroupTitle(String groupName){
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return "";
        }

        for (VtmCompany _group : groupInfo.getCompanies()) {
            //Убираем нулевые итемы
            if (_group == null) continue;

            //Если имена сошлись
            if (_group.getTmKey().equals(groupName)){
                return _group.getCompanyName();
            }
        }

        return "";
    }

    /**
    * Поиск списка групп, в которые входит данный объект
    * @param item - Итем для поиска
    * @return - массив содержащих групп
    * */
    public List<VtmCompany> getGroupsContaining(VtmGeoObject item){
        List<VtmCompany> groups = new ArrayList<>();
        if (item == null){
            return groups;
        }

        if (groupInfo == null || groupInfo.getCompanies() == null)
            return groups;

        for (VtmCompany _group : groupInfo.getCompanies()) {
            //Убираем нулевые итемы
            if (_group == null || _group.getGeoObjects() == null) continue;

            for (VtmGeoObject _object : _group.getGeoObjects()) {
                //Убираем дубликаты групп и невидимые итемы
                if (_object.equals(item) && _object.isVisible() && !groups.contains(_group)) {
                    groups.add(_group);
                }
            }
        }

        return groups;
    }

    public PublishSubject<VtmCompany> getSelectionSubject() {
        return selectionSubject;
    }

    //Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class GroupInfoException extends IOException {

    }

    /**
     * The key of the checked taxi company (VTM) that the caller API expects with each request;
     * null until a company is checked.
     */
    public String getToken() {
        VtmCompany group = findCheckedGroup();
        return group != null ? group.getTmKey() : null;
    }

    public VtmCompany getActiveGroup() {
        return getSelectedGroup();
    }

    public PublishSubject<VtmCompany> getGroupsSubject() {
        return getSelectionSubject();
    }

    public boolean hasMultipleVtms() {
        return hasMultipleGroupsForCheckedItem();
    }

    public void setPendingGroup(VtmGeoObject item) {
        setPreselectedItem(item);
    }

    /**
     * Makes the company of the checked item the selected one.
     */
    public void saveSelection() {
        selectGroupOfCheckedItem();
    }
}
