/*
 * Keeps the app's single list of client accounts for the signed-in user and decides which one is
 * current. loadClientsFromServer fetches the list through ClientFetcher with the auth token.
 * onClientsLoaded then filters, collapses and sorts it and selects a client, and refreshClients
 * runs that off the main thread and completes stateSubject when done. The chosen id is persisted
 * in AppPreferences under client_id, and resolveCurrentClient rebuilds the current client from it
 * on each call rather than caching it. Selecting a client reloads integration session tokens,
 * consumes a pending payment-options reload and, once after login, emits the client on
 * clientSubject.
 */
package ru.zenrenix.taxophone.client;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.client.remote.ClientFetcher;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;

public class ClientManager
{
    private static ClientManager instance;

    /**
     * This class only ever completes this subject, never gives it items, and does so after a
     * successful refreshClients load, so listeners learn only that loading finished.
     */
    private PublishSubject                    stateSubject   = PublishSubject.create();
    /**
     * Fed by applyClient, and only while the AuthRepository logged-in flag is set, which
     * applyClient clears in the same step.
     */
    private PublishProcessor<ClientInfo> clientSubject = PublishProcessor.create();
    /**
     * Null until the first load; each load replaces the whole list rather than merging into it.
     */
    private List<ClientInfo>     clients;
    /**
     * Set by requestReload and consumed by the next applyClient, which refreshes payment options
     * once.
     */
    private boolean              reloadPending;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static ClientManager getInstance()
    {
        if (instance == null)
        {
            // The second null check under the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ClientManager.class)
            {
                if (instance == null)
                {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    public String getCurrentClientName()
    {
        ClientInfo client = getCurrentClient();
        if (client == null)
        {
            return null;
        }
        // Returns the email, not the name field.
        return client.getEmail();
    }

    public ClientInfo getCurrentClient()
    {
        // Recomputed from the saved id and the current list on every call, so the result can
        // change after a reload without any new selection.
        return resolveCurrentClient();
    }

    public void refreshClients()
    {
        // Results pass through onClientsLoaded inside loadClientsFromServer first, then
        // onLoadComplete completes stateSubject; errors, including the missing-token IOException,
        // go to the logger and leave stateSubject open.
        io.reactivex.disposables.Disposable disposable =
            getInstance().loadClientsFromServer().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).doOnSuccess(clients -> onLoadComplete(clients))
                .subscribe(clientList -> { }, Logger.getInstance()::logException);

        // Tracked so dispose can cancel a load still in flight.
        disposables.add(disposable);
    }

    public void requestReload()
    {
        reloadPending = true;
    }

    public void selectClient(ClientInfo client)
    {
        if (client != null)
        {
            // The id is saved before applying so resolveCurrentClient returns this same client
            // afterwards; a null client changes nothing.
            AppPreferences.putInt("client_id", client.getClientId());
            applyClient(client);
        }
    }

    public boolean hasMultipleClients()
    {
        return (clients != null && clients.size() > 1);
    }

    public void dispose()
    {
        // clear disposes the tracked loads but leaves the CompositeDisposable usable, so
        // refreshClients may run again.
        disposables.clear();
    }

    public ClientInfo findClientById(int clientId)
    {
        if (clients != null)
        {
            for (ClientInfo client : clients)
            {
                if (client.getClientId() == clientId)
                {
                    return client;
                }
            }
        }
        return null;
    }

    public List<ClientInfo> getClients()
    {
        // Returns the field itself; a later load swaps in a new list, so callers holding this one
        // keep the old contents.
        return clients;
    }

    public int getClientTypeLabelRes(ClientInfo client)
    {
        // Defaults to the individual label, which a null client also gets.
        int resId = R.string.activity_balance_item_client_type_individual;
        if (client != null)
        {
            switch (client.getClientType())
            {
                case ENTITY:
                    resId = R.string.activity_balance_item_client_type_entity;
                    break;
                case INDIVIDUAL:
                    resId = R.string.activity_balance_item_client_type_individual;
                    break;
                default:
                    break;
            }
        }
        return resId;
    }

    public PublishSubject getStateSubject()
    {
        return stateSubject;
    }

    public PublishProcessor<ClientInfo> getClientSubject()
    {
        return clientSubject;
    }

    public boolean hasClientWithId(int id)
    {
        if (clients != null)
        {
            for (ClientInfo client : clients)
            {
                if (client != null && client.getClientId() == id)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isClientSelectable()
    {
        // True only with a token, a non-empty list and a current client that resolves.
        return AuthRepository.getInstance().hasToken() && clients != null && clients.size() > 0 && resolveCurrentClient() != null;
    }

    public Single<List<ClientInfo>> loadClientsFromServer()
    {
        Logger.getInstance().debugWithTag(ClientManager.class, "LOADING", "I started");
        // Without a token the error Single is returned at once and no request is made.
        if (!AuthRepository.getInstance().hasToken())
        {
            return Single.error(new IOException());
        }
        // The token is read now, while the fetch itself runs only when the Single is subscribed.
        final String token = AuthRepository.getInstance().getToken();
        return Single.fromCallable(() -> ClientFetcher.fetchClients(token)).doOnSuccess(clientList -> onClientsLoaded(clientList));
    }

    public void loadClientsSync() throws IOException
    {
        // Runs the request on the calling thread and applies only the entity filter; unlike
        // onClientsLoaded it does not collapse individuals, drop underfunded clients or sort.
        List<ClientInfo> loaded = ClientFetcher.fetchClients(AuthRepository.getInstance().getToken());
        clients = keepEntitiesIfEnabled(loaded);
        int storedClientId = getSavedClientId();
        // Selects only when nothing was saved or the saved id is still listed; a saved id that is
        // no longer listed leaves the preference untouched.
        if (storedClientId == -1 || hasClientWithId(storedClientId))
        {
            selectClient(resolveCurrentClient());
        }
    }

    private void applyClient(ClientInfo clientInfo)
    {
        if (clientInfo != null)
        {
            IntegrationManager.getInstance().restoreSessionToken();
            IntegrationManager.getInstance().loadSessionToken();
        }

        // The pending flag is consumed even when clientInfo is null, though selectClient never
        // passes null here.
        if (reloadPending)
        {
            reloadPending = false;
            PaymentManager.getInstance().getPaymentOptions().refresh();
        }

        AuthRepository authRepository = AuthRepository.getInstance();

        if (clientInfo != null)
        {
            // The logged-in flag works once: the first selection after it is set clears it and
            // announces the client, and later selections clear crew types instead.
            if (authRepository.isLoggedIn())
            {
                authRepository.setLoggedIn(false);
                clientSubject.onNext(clientInfo);
            }
            else
            {
                CrewTypeManager.getInstance().clear();
            }
        }
    }

    private Comparator<ClientInfo> clientTypeComparator()
    {
        // Puts non-individual clients before individuals; Collections.sort is stable, so each
        // group keeps server order. Example: individual 5, entity 3, entity 9 sorts to entity 3,
        // entity 9, individual 5.
        return (a, b) -> {
            if (a != null && b != null)
            {
                if (a.getClientType() == ClientInfo.ClientType.INDIVIDUAL && b.getClientType() != ClientInfo.ClientType.INDIVIDUAL)
                {
                    return 1;
                }
                if (b.getClientType() == ClientInfo.ClientType.INDIVIDUAL && a.getClientType() != ClientInfo.ClientType.INDIVIDUAL)
                {
                    return -1;
                }
            }
            return 0;
        };
    }

    private List<ClientInfo> keepEntitiesIfEnabled(List<ClientInfo> clients)
    {
        // When the payment service is ready only entity clients are kept, unless there are none,
        // in which case the full list comes back. Example: entity 3 with individual 5 gives entity
        // 3, while individual 5 alone stays.
        if (PaymentManager.getInstance().isPaymentServiceReady())
        {
            if (!clients.isEmpty())
            {
                List<ClientInfo> filtered = new ArrayList<>();
                for (ClientInfo entity : clients)
                {
                    if (entity != null && entity.getClientType().equals(ClientInfo.ClientType.ENTITY))
                    {
                        filtered.add(entity);
                    }
                }
                if (!filtered.isEmpty())
                {
                    return filtered;
                }
            }
        }
        return clients;
    }

    // Drops cashless entity clients whose balance is below the enabled minimum limits
    private List<ClientInfo> filterAvailable(List<ClientInfo> clients)
    {
        List<ClientInfo> filtered = new ArrayList<>();
        for (ClientInfo client : clients)
        {
            // Clients that are not cashless entities, nulls included, skip the checks below and
            // are kept.
            boolean removed = true;
            if (client != null && client.isUseCashless() && client.getClientType().equals(ClientInfo.ClientType.ENTITY))
            {
                double value = client.getBalance();
                double minValue = client.getMinBalance();
                double minValueForCashless = client.getMinBalanceForCashless();
                // Four flag cases: only use_min_balance checks balance against minBalance; neither
                // flag keeps the client; both flags need balance to meet both limits; only the
                // cashless flag checks minBalanceForCashless. Example: both flags, balance 100,
                // minBalance 50, cashless minimum 150 drops the client.
                if (client.isUseMinBalance() && !client.isUseMinBalanceForCashless())
                {
                    if (value >= minValue)
                    {
                        removed = false;
                    }
                }
                else if (!client.isUseMinBalanceForCashless() || client.isUseMinBalance())
                {
                    if (!client.isUseMinBalanceForCashless() || !client.isUseMinBalance() || (value >= minValue && value >= minValueForCashless))
                    {
                        removed = false;
                    }
                }
                else if (value >= minValueForCashless)
                {
                    removed = false;
                }

                if (removed)
                {
                    continue;
                }
            }

            filtered.add(client);
        }
        return filtered;
    }

    private void onClientsLoaded(List<ClientInfo> clientList) throws Exception
    {
        // Order: entity filter, one individual kept, underfunded cashless entities dropped, then
        // sort. Selecting the resolved client also saves its id, so a first load with nothing
        // saved persists the default it picked.
        clients = keepEntitiesIfEnabled(clientList);
        clients = keepLatestIndividual(clients);
        clients = filterAvailable(clients);
        Collections.sort(clients, clientTypeComparator());
        ClientInfo currentClient = resolveCurrentClient();
        if (currentClient != null)
        {
            selectClient(currentClient);
        }
    }

    private List<ClientInfo> keepLatestIndividual(List<ClientInfo> clients)
    {
        List<ClientInfo> filtered = new ArrayList<>();
        ClientInfo latestIndividual = null;
        for (ClientInfo client : clients)
        {
            if (client != null && client.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL))
            {
                // Keeps the individual with the smallest id and appends it after the others.
                // Example: individuals 8 and 4 with entity 2 give entity 2, individual 4.
                if (latestIndividual == null || latestIndividual.getClientId() > client.getClientId())
                {
                    latestIndividual = client;
                }
            }
            else
            {
                filtered.add(client);
            }
        }
        if (latestIndividual != null)
        {
            filtered.add(latestIndividual);
        }
        return filtered;
    }

    private void onLoadComplete(List<ClientInfo> clientList) throws Exception
    {
        // The list is ignored and only completion is signalled; a completed subject ignores any
        // later onComplete.
        stateSubject.onComplete();
    }

    private int getSavedClientId()
    {
        // -1 means no client has been saved yet.
        return AppPreferences.getIntOrDefault("client_id", -1);
    }

    private ClientInfo resolveCurrentClient()
    {
        int savedClientId = getSavedClientId();
        ClientInfo client;
        if (savedClientId != -1)
        {
            client = findClientById(savedClientId);
            if (client != null)
            {
                return client;
            }
        }
        if (clients == null)
        {
            return null;
        }
        // The saved id is not listed here: -1 prefers the first entity, 0 prefers the first
        // individual, and any other value, or no such type, falls to the first entry. Example:
        // saved 7 with entity 3 and individual 5 returns entity 3. 0 is also the unset id of
        // ClientFetcher's synthetic individual.
        if (clients.size() > 0)
        {
            if (savedClientId == -1)
            {
                for (int i = 0; i < clients.size(); ++i)
                {
                    ClientInfo entity = clients.get(i);
                    if (entity.getClientType().equals(ClientInfo.ClientType.ENTITY))
                    {
                        return entity;
                    }
                }
            }
            else if (savedClientId == 0)
            {
                for (int i = 0; i < clients.size(); ++i)
                {
                    client = clients.get(i);
                    if (client.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL))
                    {
                        return client;
                    }
                }
            }

            return clients.get(0);
        }

        // An empty list gives null.
        return null;
    }
}
