/*
 * Serves crew option lists to the rest of the app by combining two stores. One is the network
 * snapshot of every option, kept by RequirementsRepository and announced through its
 * BehaviorSubject. The other is a RequirementCache holding per crew type and common lists.
 * fetchRequirements loads a group, and RequirementsSaver passes it to persistRequirements, which
 * marks it NETWORK_VALID, stores it and emits it. Reads take options from either store and sort
 * them by index. When order data calls for it, they also drop options whose ids the order lists.
 * Many public methods only delegate to a few core ones.
 */
package ru.zenrenix.taxophone.core.requirement;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.requirements.RequirementsSaver;
import ru.zenrenix.taxophone.validation.ValidatableItem.Status;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.crewrequirements.RequirementCache;
import ru.zenrenix.taxophone.crewrequirements.RequirementsHelper;
import ru.zenrenix.taxophone.crewrequirements.RequirementsLoader;
import ru.zenrenix.taxophone.crewrequirements.RequirementsRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

public class RequirementRepository {
    // Singleton
    private static RequirementRepository instance = null;
    /**
     * Per crew type and common option lists. Callers fill it through storeCrewRequirements,
     * saveRequirements and addRequirement, and the getRequirements overloads read it.
     */
    private final RequirementCache crewStore = new RequirementCache();

    /**
     * Набор реквайментов
     */
    private final RequirementsRepository repository;
    /**
     * Taken once from the repository at construction, so it is the same subject that saveAndEmit
     * pushes to until release drops this instance.
     */
    private final BehaviorSubject<RequirementsGroup> subject;

    private RequirementRepository() {
        this.repository = new RequirementsRepository();
        this.subject = this.repository.getSubject();
    }

    /**
     * Проверка, нужно ли исключать опции по списку id из заказа
     * @return true если фильтровать надо, false если нет
     */
    private boolean hasActiveFilter() {
        // Filtering applies only to cashless-only orders that carry a non-empty crew id list.
        if (!OrderManager.getInstance().isCashlessOnly()) {
            return false;
        }
        List<Long> list = OrderManager.getInstance().parseCrewIds();
        if (list == null || list.isEmpty()) {
            return false;
        }
        // A placed order takes precedence over the draft. The filter is on when the order has no
        // multiple stops or, without an order, when the draft has no stops. With neither present
        // it stays off.
        if (OrderManager.getInstance().hasOrder()) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                return !order.hasMultipleStops();
            }
        } else {
            OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                return !orderDraft.hasStops();
            }
        }
        return false;
    }

    /**
     * Проверка изменения временной метки набора реквайментов относительно VTM
     */
    public static boolean isUpdateNeeded(RequirementsGroup currentValues, VtmCompany vtmGroup) {
        // RequirementsDeserializer stores the response timestamp as groupId. So a missing group,
        // or a VTM requirements timestamp that differs from it, means the options must be
        // reloaded.
        return currentValues == null ||
                currentValues.getGroupId() != vtmGroup.getRequirementsTimestamp();
    }

    /**
     * Функция для перезагрузки значений репозитория
     */
    private void resetRepository() {
        // Delegates to the storage's clearForCurrentCrewType. The stored snapshot and the subject
        // are left as they are.
        repository.resetCache();
    }

    /**
     * Метод исключает из списка опции, id которых есть в списке из заказа
     */
    private List<Requirement> excludeSelected(List<Requirement> requirements) {
        // Если фильтр не активен, то возвращаем исходный список
        if (!hasActiveFilter()) {
            return requirements;
        }
        if (requirements == null || requirements.isEmpty()) {
            return requirements;
        }
        // Builds a new list instead of editing the input. Requirements whose id appears in the
        // order's crew id list are left out, and the rest keep their order.
        List<Requirement> filtered = new ArrayList<>();
        boolean cashlessOnly = OrderManager.getInstance().isCashlessOnly();
        List<Long> list = OrderManager.getInstance().parseCrewIds();
        // Repeats the checks of hasActiveFilter on fresh values from OrderManager. If they no
        // longer hold, the input comes back unfiltered.
        if (cashlessOnly && list != null && !list.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (!list.contains(requirement.getRequirementId())) {
                    filtered.add(requirement);
                }
            }
            return filtered;
        }
        return requirements;
    }

    /**
     * Получаем экземпляр (singleton)
     * @return экземпляр
     */
    public static RequirementRepository getInstance()
    {
        if (instance == null) {
            synchronized (RequirementRepository.class) {
                if (instance == null) {
                    instance = new RequirementRepository();
                }
            }
        }

        return instance;
    }

    /**
     * Сохраняем изменения вызываем сеттер и эмиттер изменений
     */
    private RequirementsGroup saveRequirement (RequirementsGroup requirement) throws Exception {
        // The state is set before storing, so the stored group and the emitted group both carry
        // NETWORK_VALID. Subscribers are notified only after the group is written to
        // CustomizationCache.
        requirement.setState(Status.NETWORK_VALID);
        RequirementsRepository.saveRequirements(requirement);
        repository.saveAndEmit(requirement);
        return requirement;
    }

    /**
     * Сброс текущих значений опций к значениям по умолчанию
     */
    public void deselectRequirements(List<Requirement> availableFields) {
        // Resets each given option's current value to its default in place. Null or empty input
        // does nothing.
        repository.restoreDefaults(availableFields);
    }

    public void restoreRequirements(CrewType type, List<Requirement> newValues) {
        // Nothing is restored without a crew type and at least one value.
        if (type == null || newValues == null || newValues.isEmpty()) {
            return;
        }
        crewStore.restoreDefaults(type, newValues);
    }

    public void storeCrewRequirements(List<Requirement> requirements) {
        crewStore.addCommonRequirements(requirements);
    }

    public void setStatus(Status status) {
        RequirementsGroup currentState = getRequirementsGroup();
        // Changes the state on the current snapshot object and re-emits it, so subscribers receive
        // the same group instance with the new status.
        currentState.setState(status);
        repository.saveAndEmit(currentState);
    }

    public void applyRequirement(Requirement requirement, boolean isAvailable) {
        // Marks the option enabled or disabled in the crew requirements storage. The snapshot
        // group is not re-emitted.
        repository.updateRequirement(requirement, isAvailable);
    }

    public void applyRequirements(List<Requirement> requirements) {
        if (requirements == null) {
            return;
        }
        for (Requirement requirement : requirements) {
            // Every listed option is enabled; this path never disables one.
            applyRequirement(requirement, true);
        }
    }

    public void clear() {
        repository.clearRequirements();
    }

    public void addRequirement(CrewType crewType, Requirement requirement) {
        if (crewType == null) {
            // A missing crew type falls back to DefaultCrewType, the same fallback used by
            // saveRequirements and by getRequirements with flags.
            crewType = new DefaultCrewType();
        }
        if (requirement == null) {
            return;
        }
        crewStore.updateRequirement(crewType, requirement);
    }

    public void saveRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType == null) {
            crewType = new DefaultCrewType();
        }
        // Null or empty input leaves the stored list for the type untouched rather than clearing
        // it.
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        crewStore.replaceRequirements(crewType, requirements);
    }

    /**
     * @return true если у выбранного типа екипажа есть реквайменты или выполнено одно из условий заказа
     */
    public boolean isEnabled() {
        // Checks run in order and stop at the first true one. The crew check builds a copied
        // option list for the selected type on each call.
        return  hasCrewRequirements() ||
                OrderManager.getInstance().isPromoValid() ||
                OrderManager.getInstance().isCarPaymentAllowed();
    }

    /**
     * Очистка общих реквайментов
     */
    public void clearCrewCache() {
        crewStore.clearCommonRequirements();
    }

    /**
     * Очистка списков реквайментов по типам и общих
     */
    public void resetAccelerations() {
        crewStore.clearCommonRequirements();
        crewStore.removeRequirements(null);
    }

    public void resetRequirements(CrewType crewType) {
        crewStore.removeRequirements(crewType);
    }

    public void saveRequirements(CrewType crewType) {
        // Сначала убираем реквайменты других типов екипажа, затем восстанавливаем ускорения для этого типа
        RequirementsHelper.unlinkOtherCrews(crewStore, crewType);
        RequirementsHelper.restoreAccelerations(crewStore, crewType);
    }

    public void release() {
        // Clears the storage and drops the singleton. The next getInstance builds a new repository
        // and a new subject, so subscribers of the old subject get nothing from the new instance.
        resetRepository();
        instance = null;
    }

    public List<Requirement> getRequirements(Boolean hasRequirements) {
        // Reads the common list first. When it is empty, the selected crew type's options from the
        // snapshot are used and saved as the common list, so later calls read them from the store.
        List<Requirement> requirements = crewStore.getCommonRequirements(hasRequirements);
        if (requirements == null || requirements.isEmpty()) {
            CrewType currentType = CrewTypeManager.getInstance().getSelectedType();
            if (currentType != null) {
                requirements = getExtraRequirements(currentType);
                if (requirements != null && !requirements.isEmpty()) {
                    crewStore.addCommonRequirements(requirements);
                }
            }
        }
        if (requirements != null) {
            // Sorts the returned list in place by ascending index.
            Collections.sort(requirements, getRequirementComparator());
        }
        return requirements;
    }

    /**
     * Получение опций из репозитория для типа екипажа
     * @return Список доступных опций, отсортированный по индексу
     */
    public List<Requirement> getExtraRequirements(CrewType crewType) {
        // Reads the snapshot filtered for the crew type with the real-state flag set, and sorts
        // that list in place before returning it.
        List<Requirement> result = repository.getRequirements(crewType, true);
        Collections.sort(result, getRequirementComparator());
        return result;
    }

    /**
     * Получение списка общих опций и опций типа екипажа
     */
    public List<Requirement> getRequirementsForOrder(CrewType crewType, Boolean hasRequirements) {
        // Returns a new list: common options first, then the crew type's options with order
        // filtering applied. The two are appended without removing overlaps, and null or empty
        // parts are skipped.
        List<Requirement> localCache = new ArrayList<>();
        List<Requirement> crewCache = crewStore.getCommonRequirements(hasRequirements);
        List<Requirement> result = excludeSelected(crewStore.getRequirements(crewType, hasRequirements));
        if (crewCache != null && !crewCache.isEmpty()) {
            localCache.addAll(crewCache);
        }
        if (result != null && !result.isEmpty()) {
            localCache.addAll(result);
        }
        return localCache;
    }

    /**
     * Получение элемента опции на основе ID
     */
    public Requirement getRequirementById(int id) {
        // Searches the snapshot and returns a new Requirement built from the first match usable
        // for order bundles, or null when there is none.
        return repository.findRequirementById(id);
    }

    /**
     * Текущий экземпляр RequirementsGroup из внутреннего стора
     */
    public RequirementsGroup getRequirementsGroup() {
        return repository.getCurrentSnapshot();
    }

    /**
     * Проброс subject'a обсервабла для подписки на изменения
     */
    public BehaviorSubject<RequirementsGroup> getRequirementsObservable() {
        return subject;
    }

    /**
     * Получение списка копий опций из внутреннего репозитория
     */
    public List<Requirement> getTypeRequirements(CrewType crewType) {
        // Reads the snapshot with the second flag false, sorts it by index, and returns new
        // Requirement instances built from each non-null item. A null or empty source is returned
        // as it is.
        List<Requirement> choices = repository.fetchRequirements(crewType, false);
        List<Requirement> copies = new ArrayList<>();
        if (choices == null || choices.isEmpty()) {
            return choices;
        }
        Collections.sort(choices, getRequirementComparator());
        for (Requirement requirement : choices) {
            if (requirement != null) {
                copies.add(new Requirement(requirement));
            }
        }
        return copies;
    }

    /**
     * Сравнение опций по индексу
     */
    public Comparator<Requirement> getRequirementComparator() {
        // Ascending by index: items with indexes 5, 2 and 8 come out as 2, 5, 8.
        return (o1, o2) -> o1.getIndex() - o2.getIndex();
    }

    /**
     * Получение опций для типа екипажа
     * @param crewType тип екипажа
     * @param hasRequirements признак, передаваемый в хранилище
     * @param local если false, то список фильтруется по данным заказа
     */
    public List<Requirement> getRequirements(CrewType crewType, boolean hasRequirements, boolean local) {
        if (crewType == null) {
            crewType = new DefaultCrewType();
        }
        // Reads the stored list for the type. With local false, excludeSelected filters it by
        // order data before the in-place sort.
        List<Requirement> result = crewStore.getRequirements(crewType, hasRequirements);
        if (!local) {
            result = excludeSelected(result);
        }
        if (result != null) {
            Collections.sort(result, getRequirementComparator());
        }
        return result;
    }

    /**
     * Получение списка для выбранного типа екипажа
     */
    public List<Requirement> getCurrentRequirements() {
        return getRequirementsForCrew(CrewTypeManager.getInstance().getSelectedType());
    }

    /**
     * Метод получения списка доступных опций для типа екипажа
     */
    public List<Requirement> getRequirementsForCrew(CrewType crewType) {
        // Never returns null: a missing list becomes a new empty one, which
        // hasAvailableRequirements relies on.
        List<Requirement> requirements = repository.getCrewRequirements(crewType);
        if (requirements == null) {
            requirements = new ArrayList<>();
        }
        return requirements;
    }

    /**
     * Тру если у текущего типа екипажа существуют реквайременты
     */
    public boolean hasCrewRequirements() {
        // Goes through getTypeRequirements, so it looks at the network snapshot, not at crewStore.
        List<Requirement> choices = getTypeRequirements(CrewTypeManager.getInstance().getSelectedType());
        return choices != null && !choices.isEmpty();
    }

    /**
     * Сохраняем опции в репозиторий
     */
    public RequirementsGroup persistRequirements(RequirementsGroup some) {
        try {
            // Any failure, checked or not, is rethrown unchanged through sneakyThrow. The argument
            // is returned only after a successful save.
            saveRequirement(some);
            return some;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Загрузка на основе {@link RequirementsLoader}
     */
    public io.reactivex.Completable fetchRequirements() {
        // The log line is written when this method is called. Loading, saving and emitting run
        // only when the returned Completable is subscribed, on the subscribing thread unless a
        // scheduler is added. A load or save failure ends the Completable with an error; on
        // success it completes and the group is discarded.
        Logger.getInstance().debugWithTag(RequirementRepository.class, "LOADING", "I started");
        return io.reactivex.Maybe.fromCallable(RequirementsLoader::loadRequirements)
                .map(new RequirementsSaver(this))
                .ignoreElement();
    }

    // Пробрасывает исключение без объявления в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
        // exception leave without a throws clause. The method never returns normally; its return
        // type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Options of the crew type, filtered by the order data.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        return getRequirements(crewType, true, false);
    }

    public List<Requirement> filterRequirements(CrewType crewType, boolean hasRequirements, boolean local) {
        // Same result as getRequirements with the same three flags.
        return getRequirements(crewType, hasRequirements, local);
    }

    public List<Requirement> getRequirementsForCrew(CrewType crewType, boolean hasRequirements, boolean local) {
        return getRequirements(crewType, hasRequirements, local);
    }

    public List<Requirement> getRequirementsFor(CrewType crewType) {
        return getRequirementsForCrew(crewType);
    }

    public List<Requirement> getRequirementsForType(CrewType crewType) {
        return getRequirementsForCrew(crewType);
    }

    public List<Requirement> getAllRequirements(Boolean hasRequirements) {
        // Returns the common list, falling back to the selected crew type's options as
        // getRequirements(Boolean) does.
        return getRequirements(hasRequirements);
    }

    /**
     * Acceleration options are kept in the common list of the crew store.
     */
    public List<Requirement> getAccelerations(boolean hasRequirements) {
        return getRequirements(hasRequirements);
    }

    public List<Requirement> getCrewAccelerations(CrewType crewType) {
        // The crew type's options from the snapshot, sorted by index.
        return getExtraRequirements(crewType);
    }

    public void restoreAccelerations(List<Requirement> requirements) {
        // Stores the list as the common options, the same call that store makes.
        storeCrewRequirements(requirements);
    }

    public void store(List<Requirement> requirements) {
        storeCrewRequirements(requirements);
    }

    public void setRequirements(CrewType crewType, List<Requirement> requirements) {
        saveRequirements(crewType, requirements);
    }

    public RequirementsGroup getCache() {
        // Same snapshot as getRequirementsGroup, read from CustomizationCache.
        return getRequirementsGroup();
    }

    public RequirementsGroup getRequirements() {
        return getRequirementsGroup();
    }

    public boolean isAvailable() {
        return hasCrewRequirements();
    }

    public boolean hasRequirements() {
        return hasCrewRequirements();
    }

    public boolean hasAvailableRequirements() {
        // getCurrentRequirements never yields null, so isEmpty can be called directly.
        return !getCurrentRequirements().isEmpty();
    }

    /**
     * Options the user changed from their default value, for the given crew type.
     */
    public List<Requirement> getSelectedRequirements(CrewType crewType) {
        List<Requirement> selected = new ArrayList<>();
        // Draws from the common options plus the crew type's order-filtered options. It keeps
        // those whose value reports a change from its default and skips items without a value.
        for (Requirement requirement : getRequirementsForOrder(crewType, true)) {
            if (requirement != null && requirement.getValue() != null && requirement.getValue().isValueChanged()) {
                selected.add(requirement);
            }
        }
        return selected;
    }

    public List<Requirement> getSelectedRequirements() {
        // Uses the crew type currently selected in CrewTypeManager.
        return getSelectedRequirements(CrewTypeManager.getInstance().getSelectedType());
    }

    /**
     * Applies the given options; null returns every option of the selected crew type to its
     * default.
     */
    public void setSelectedRequirements(List<Requirement> requirements) {
        if (requirements == null) {
            deselectRequirements(getCurrentRequirements());
            return;
        }
        applyRequirements(requirements);
    }

    public void setSelected(List<Requirement> requirements) {
        setSelectedRequirements(requirements);
    }

    /**
     * Switching the crew type drops the options stored for the previous one.
     */
    public void setSelectedCrewType(CrewType crewType) {
        resetRequirements(crewType);
    }

    public void addCrewType(CrewType crewType) {
        // Runs unlinkOtherCrews and then restoreAccelerations for the given type.
        saveRequirements(crewType);
    }

    /**
     * Options of the crew type the user changed from their default value, read with the same
     * flags as getRequirements(CrewType, boolean, boolean).
     */
    public List<Requirement> getSelectedRequirements(CrewType crewType, boolean hasRequirements, boolean local) {
        List<Requirement> selected = new ArrayList<>();
        List<Requirement> requirements = getRequirements(crewType, hasRequirements, local);
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getValue() != null && requirement.getValue().isValueChanged()) {
                    selected.add(requirement);
                }
            }
        }
        return selected;
    }
}
