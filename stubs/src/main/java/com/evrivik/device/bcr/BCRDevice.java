/*
 * Stand-in for the BCR banknote recycler and its native driver, which cannot be had here.
 * It keeps the machine's notes and stores in memory; a customer feeds a note with insert(value).
 */
package com.evrivik.device.bcr;

import com.evrivik.device.AcceptableItem;
import com.evrivik.device.AcceptorDevice;
import com.evrivik.device.CashStore;
import com.evrivik.device.CashStoreStatus;
import com.evrivik.device.CashStores;
import com.evrivik.device.CurrencyValue;
import com.evrivik.device.Denomination;
import com.evrivik.device.DenominationQty;
import com.evrivik.device.DepositSummary;
import com.evrivik.device.Device;
import com.evrivik.device.DeviceException;
import com.evrivik.device.DeviceMessage;
import com.evrivik.device.DeviceStatus;
import com.evrivik.device.DeviceStatusChangeListener;
import com.evrivik.device.DispenserDenominationInfo;
import com.evrivik.device.DispenserDevice;
import com.evrivik.device.ItemsDepositedListener;
import com.evrivik.device.ItemsDispensedListener;
import com.evrivik.device.RecyclerDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BCRDevice implements Device, AcceptorDevice, DispenserDevice, RecyclerDevice, CashStores, AutoCloseable {

    private static final String CURRENCY = "EUR";
    private static final String CASHBOX = "Cashbox";
    private static final Map<String, BCRDevice> openPorts = new ConcurrentHashMap<>();

    private final String portName;
    private final SortedMap<Integer, Boolean> acceptance = new TreeMap<>();
    private final List<Store> stores = new ArrayList<>();
    private final List<DeviceStatusChangeListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<ItemsDepositedListener> depositedListeners = new CopyOnWriteArrayList<>();
    private final List<ItemsDispensedListener> dispensedListeners = new CopyOnWriteArrayList<>();
    private DeviceStatus status = DeviceStatus.Disconnected;
    // Notes taken in by the running deposit or fill; null when neither runs.
    private SortedMap<Integer, Integer> takenIn;
    private boolean filling;

    public BCRDevice(String portName) {
        this.portName = portName;
        for (int value : new int[]{500, 1000, 2000, 5000, 10000}) {
            acceptance.put(value, true);
        }
        stores.add(new Store("RE1", "Recycler", List.of(500), 50, 5, 45, List.of(CASHBOX)));
        stores.add(new Store("RE2", "Recycler", List.of(1000), 50, 5, 45, List.of(CASHBOX)));
        stores.add(new Store("RE3", "Recycler", List.of(2000), 50, 5, 45, List.of(CASHBOX)));
        stores.add(new Store(CASHBOX, "Cashbox", new ArrayList<>(acceptance.keySet()), 500, 0, 450, List.of()));
    }

    /** The device open on that port, or null. */
    public static BCRDevice onPort(String portName) {
        return openPorts.get(portName);
    }

    /** A customer feeds one note; false when it is handed back. */
    public boolean insert(int value) {
        if (takenIn == null || !acceptance.getOrDefault(value, false)) {
            return false;
        }
        Store store = recyclerFor(value);
        if (store == null || store.state() == CashStoreStatus.Full) {
            store = store(CASHBOX);
        }
        if (store.state() == CashStoreStatus.Full) {
            return false;
        }
        store.add(value, 1);
        takenIn.merge(value, 1, Integer::sum);
        if (!filling) {
            DepositSummary note = summary(Map.of(value, 1));
            depositedListeners.forEach(l -> l.onItemsDeposited(note));
        }
        return true;
    }

    // Device

    public String getDeviceName() throws DeviceException {
        return "BCR";
    }

    public String getDeviceSerialNumber() throws DeviceException {
        return "BCR-" + portName;
    }

    public DeviceStatus getDeviceStatus() throws DeviceException {
        return status;
    }

    public Boolean getHasWarning() throws DeviceException {
        return !getDeviceWarnings().isEmpty();
    }

    public Collection<DeviceMessage> getDeviceErrors() throws DeviceException {
        return messages(CashStoreStatus.Full, " full");
    }

    public Collection<DeviceMessage> getDeviceWarnings() throws DeviceException {
        return messages(CashStoreStatus.High, " nearly full");
    }

    public void Open() throws DeviceException {
        openPorts.put(portName, this);
        setStatus(DeviceStatus.Initializing);
        setStatus(DeviceStatus.Idle);
    }

    public void Close() {
        setStatus(DeviceStatus.Closed);
    }

    public void close() {
        openPorts.remove(portName, this);
    }

    public void Reset() throws DeviceException {
        setStatus(DeviceStatus.Initializing);
        setStatus(DeviceStatus.Idle);
    }

    public void addDeviceStatusChangedListener(DeviceStatusChangeListener listener) {
        statusListeners.add(listener);
    }

    public void removeDeviceStatusChangedListener(DeviceStatusChangeListener listener) {
        statusListeners.remove(listener);
    }

    // AcceptorDevice

    public int getEscrowSize() throws DeviceException {
        return 0;
    }

    public Collection<AcceptableItem> getAcceptableItems() throws DeviceException {
        List<AcceptableItem> items = new ArrayList<>();
        acceptance.forEach((value, enabled) -> items.add(new AcceptableItem(CURRENCY, value, enabled)));
        return items;
    }

    public DepositSummary getAcceptedItems() throws DeviceException {
        return summary(takenIn == null ? Map.of() : takenIn);
    }

    public void StartDeposit() throws DeviceException {
        takenIn = new TreeMap<>();
        filling = false;
    }

    public DepositSummary EndDeposit() throws DeviceException {
        DepositSummary summary = getAcceptedItems();
        takenIn = null;
        return summary;
    }

    public DepositSummary EndDepositReturnEscrow() throws DeviceException {
        return EndDeposit();
    }

    public void UpdateDenominationAcceptance(Denomination denom, Boolean acceptable) throws DeviceException {
        if (CURRENCY.equals(denom.getCurrencyCode()) && acceptance.containsKey(denom.getValue())) {
            acceptance.put(denom.getValue(), acceptable);
        }
    }

    public void UpdateDenominationAcceptance(List<AcceptableItem> denominations) throws DeviceException {
        for (AcceptableItem item : denominations) {
            UpdateDenominationAcceptance(new Denomination(item.getCurrencyCode(), item.getValue()), item.getEnabled());
        }
    }

    public void addItemsDepositedListener(ItemsDepositedListener listener) {
        depositedListeners.add(listener);
    }

    public void removeItemsDepositedListener(ItemsDepositedListener listener) {
        depositedListeners.remove(listener);
    }

    // DispenserDevice

    public List<DispenserDenominationInfo> getDispensableDenominations() throws DeviceException {
        List<DispenserDenominationInfo> infos = new ArrayList<>();
        for (Store store : recyclers()) {
            infos.add(new DispenserDenominationInfo(store.assignment.get(0), store.count(), store.capacity));
        }
        return infos;
    }

    public boolean CanDispenseAmount(String currencyCode, int amount) throws DeviceException {
        return payment(currencyCode, amount) != null;
    }

    public boolean CanDispenseDenominations(List<DenominationQty> items) throws DeviceException {
        for (DenominationQty item : items) {
            Store store = CURRENCY.equals(item.getDenomination().getCurrencyCode())
                    ? recyclerFor(item.getDenomination().getValue()) : null;
            if (store == null || store.count() < item.getQty()) {
                return false;
            }
        }
        return true;
    }

    public DepositSummary DispenseAmount(String currencyCode, int amount) throws DeviceException {
        SortedMap<Integer, Integer> notes = payment(currencyCode, amount);
        if (notes == null) {
            throw new DeviceException("Cannot pay " + amount + " " + currencyCode + " exactly");
        }
        return dispense(notes);
    }

    public DepositSummary DispenseDenominations(List<DenominationQty> items) throws DeviceException {
        if (!CanDispenseDenominations(items)) {
            throw new DeviceException("The recyclers do not hold these notes");
        }
        SortedMap<Integer, Integer> notes = new TreeMap<>();
        items.forEach(item -> notes.merge(item.getDenomination().getValue(), item.getQty(), Integer::sum));
        return dispense(notes);
    }

    public void addItemsDispensedListener(ItemsDispensedListener listener) {
        dispensedListeners.add(listener);
    }

    public void removeItemsDispensedListener(ItemsDispensedListener listener) {
        dispensedListeners.remove(listener);
    }

    // RecyclerDevice

    public void StartFill() throws DeviceException {
        takenIn = new TreeMap<>();
        filling = true;
        setStatus(DeviceStatus.Busy);
    }

    public DepositSummary EndFill() throws DeviceException {
        DepositSummary summary = EndDeposit();
        filling = false;
        setStatus(DeviceStatus.Idle);
        return summary;
    }

    // CashStores

    public Collection<CashStore> get_Stores() throws DeviceException {
        return new ArrayList<>(stores);
    }

    public void EmptyTo(String destination) throws DeviceException {
        for (Store store : recyclers()) {
            store.Purge(destination);
        }
    }

    private void setStatus(DeviceStatus newStatus) {
        status = newStatus;
        statusListeners.forEach(l -> l.onStatusChange(newStatus));
    }

    private Collection<DeviceMessage> messages(CashStoreStatus state, String text) {
        List<DeviceMessage> messages = new ArrayList<>();
        for (Store store : stores) {
            if (store.state() == state) {
                messages.add(new DeviceMessage(store.name + text));
            }
        }
        return messages;
    }

    // RE1 to RE3: the Cashbox is the last store.
    private List<Store> recyclers() {
        return stores.subList(0, stores.size() - 1);
    }

    private Store recyclerFor(int value) {
        for (Store store : recyclers()) {
            if (store.note() == value) {
                return store;
            }
        }
        return null;
    }

    private Store store(String name) {
        for (Store store : stores) {
            if (store.name.equals(name)) {
                return store;
            }
        }
        return null;
    }

    // The notes that pay the amount, largest first within the recyclers' counts; null when it cannot be made exactly.
    private SortedMap<Integer, Integer> payment(String currencyCode, int amount) {
        if (!CURRENCY.equals(currencyCode)) {
            return null;
        }
        SortedMap<Integer, Integer> notes = new TreeMap<>();
        List<Store> largestFirst = new ArrayList<>(recyclers());
        largestFirst.sort((a, b) -> b.note() - a.note());
        for (Store store : largestFirst) {
            int value = store.note();
            int qty = Math.min(store.count(), amount / value);
            if (qty > 0) {
                notes.put(value, qty);
                amount -= qty * value;
            }
        }
        return amount == 0 ? notes : null;
    }

    private DepositSummary dispense(SortedMap<Integer, Integer> notes) {
        notes.forEach((value, qty) -> recyclerFor(value).add(value, -qty));
        DepositSummary summary = summary(notes);
        dispensedListeners.forEach(l -> l.onItemsDispensed(summary));
        return summary;
    }

    private static DepositSummary summary(Map<Integer, Integer> notes) {
        List<DenominationQty> items = new ArrayList<>();
        int total = 0;
        for (Map.Entry<Integer, Integer> note : notes.entrySet()) {
            items.add(new DenominationQty(new Denomination(CURRENCY, note.getKey()), note.getValue()));
            total += note.getKey() * note.getValue();
        }
        return new DepositSummary(items, List.of(new CurrencyValue(CURRENCY, total)));
    }

    private class Store implements CashStore {
        private final String name;
        private final String description;
        private final List<Denomination> assignment = new ArrayList<>();
        private final int capacity;
        private int lowTrigger;
        private int highTrigger;
        private final Collection<String> destinations;
        // Note value to count, ascending.
        private final SortedMap<Integer, Integer> contents = new TreeMap<>();

        Store(String name, String description, List<Integer> notes, int capacity, int lowTrigger, int highTrigger,
              Collection<String> destinations) {
            this.name = name;
            this.description = description;
            notes.forEach(value -> assignment.add(new Denomination(CURRENCY, value)));
            this.capacity = capacity;
            this.lowTrigger = lowTrigger;
            this.highTrigger = highTrigger;
            this.destinations = destinations;
        }

        // A recycler's one note value.
        int note() {
            return assignment.get(0).getValue();
        }

        int count() {
            return contents.values().stream().mapToInt(Integer::intValue).sum();
        }

        void add(int value, int qty) {
            if (contents.merge(value, qty, Integer::sum) == 0) {
                contents.remove(value);
            }
        }

        CashStoreStatus state() {
            int count = count();
            if (count == 0) return CashStoreStatus.Empty;
            if (count <= lowTrigger) return CashStoreStatus.Low;
            if (count < highTrigger) return CashStoreStatus.Ok;
            if (count < capacity) return CashStoreStatus.High;
            return CashStoreStatus.Full;
        }

        public String get_Name() throws DeviceException {
            return name;
        }

        public String get_Description() throws DeviceException {
            return description;
        }

        public Collection<DenominationQty> get_Contents() throws DeviceException {
            List<DenominationQty> items = new ArrayList<>();
            contents.forEach((value, qty) -> items.add(new DenominationQty(new Denomination(CURRENCY, value), qty)));
            return items;
        }

        public CashStoreStatus get_State() throws DeviceException {
            return state();
        }

        public Collection<String> get_Destiniations() throws DeviceException {
            return destinations;
        }

        public int get_LowTrigger() throws DeviceException {
            return lowTrigger;
        }

        public void set_LowTrigger(int value) throws DeviceException {
            lowTrigger = value;
        }

        public int get_HighTrigger() throws DeviceException {
            return highTrigger;
        }

        public void set_HighTrigger(int value) throws DeviceException {
            highTrigger = value;
        }

        public int get_Capacity() throws DeviceException {
            return capacity;
        }

        public Boolean get_OrderedContentCapability() throws DeviceException {
            return false;
        }

        public Collection<Denomination> get_OrderedContent() throws DeviceException {
            return List.of();
        }

        public Collection<Denomination> get_Assingment() throws DeviceException {
            return assignment;
        }

        public void Purge(String destination) throws DeviceException {
            Move(get_Contents(), destination);
        }

        public void Move(Collection<DenominationQty> notes, String destination) throws DeviceException {
            Store target = store(destination);
            if (target == null) {
                throw new DeviceException("No store named " + destination);
            }
            for (DenominationQty note : notes) {
                int value = note.getDenomination().getValue();
                int qty = Math.min(note.getQty(), contents.getOrDefault(value, 0));
                add(value, -qty);
                target.add(value, qty);
            }
        }

        public Boolean get_CanSetContents() throws DeviceException {
            return name.equals(CASHBOX);
        }

        public void SetContent(Collection<DenominationQty> contents) throws DeviceException {
            if (!get_CanSetContents()) {
                throw new DeviceException(name + " contents cannot be set");
            }
            this.contents.clear();
            contents.forEach(note -> add(note.getDenomination().getValue(), note.getQty()));
        }
    }
}
