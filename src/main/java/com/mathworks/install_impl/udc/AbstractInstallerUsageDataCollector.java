package com.mathworks.install_impl.udc;

import com.google.inject.Inject;
import com.mathworks.install.udc.UdcResourceRetriever;
import com.mathworks.install.udc.UsageDataCollector;
import com.mathworks.install.udc.UsageDataCollectorKey;
import com.mathworks.instutil.FileIO;
import com.mathworks.instutil.FilePermissionsUtil;
import com.mathworks.instutil.logging.AppLogger;
import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.webservices.udc.client.UDCClient;
import com.mathworks.webservices.udc.client.installer.GpuInfo;
import com.mathworks.webservices.udc.client.installer.InstallerUdcData;
import com.mathworks.webservices.udc.client.installer.ObjectFactory;
import com.mathworks.webservices.udc.client.installer.PanelData;
import com.mathworks.webservices.udc.client.installer.ProductData;
import com.mathworks.webservices.udc.client.installer.Utils;
import com.mathworks.webservices.udc.model.Event;
import com.mathworks.webservices.udc.model.Events;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

/**
 * An abstract class for implementing an Installer Usage Data Collector.
 * Another class will extend this one to log info.
 * <p>
 * To use:
 * <li>First call addData on available UsageDataCollectorKeys
 * <li>Call transmitData
 */
public abstract class AbstractInstallerUsageDataCollector implements UsageDataCollector {

    // TODO match this with udc implementations (or ask UDC to provide these)
    private static final Class<ProductData> PRODUCT_DATA_CLASS = ProductData.class;
    private static final Class<PanelData> PANEL_DATA_CLASS = PanelData.class;

    private static final String DEFAULT_TOKEN = "YOUR_UDC_TOKEN";
    // Name of the input names should follow install UDC specifications

    protected String APPLICATION_NAME = "";
    protected String APPLICATION_VERSION = "";

    private static final String INSTALL_XML_DATA = "INSTALL_XML_DATA";
    private static final String CHARACTER_ENCODING = StandardCharsets.UTF_8.name();
    private static final int LOG_EVENTS_TIMEOUT = 15; // seconds
    /**
     * String.split treats this as a regex, but none of these characters are special, so it matches
     * the literal sequence.
     */
    private static final String GPU_REGEX = "%&#";

    /**
     * EnumMap iterates in enum declaration order, so events and log lines follow that order.
     * Adding a key again replaces its earlier value.
     */
    private final Map<UsageDataCollectorKey, Object> keyValueMap = new EnumMap<>(UsageDataCollectorKey.class);
    private final ObjectFactory xsdObjectFactory;
    protected final AppLogger appLogger;
    protected final UDCClient udcClient;
    private final InstallerUdcData installerUdcData;
    private final List<ProductData> productDataList;
    private final List<PanelData> panelDataList;
    private final Set<String> panelNames = new HashSet<>();

    // TODO setGpInfo not implemented in UDCUtils for XSD modification, so this is needed:
    private final List<String> gpuList = new ArrayList<>();

    private final List<Event> eventList = new ArrayList<>();
    protected final UdcResourceRetriever resourceRetriever;

    protected boolean disableEvents;
    protected String logFileFullPath;
    private String sessionKey;
    private Future<?> pingTask;

    @Inject
    public AbstractInstallerUsageDataCollector(AppLogger appLogger, UDCClient udcClient,
                                               UdcResourceRetriever resourceRetriever,
                                               String applicationName, String applicationVersion) {

        this.appLogger = appLogger;
        this.udcClient = udcClient;
        this.resourceRetriever = resourceRetriever;
        this.APPLICATION_NAME = applicationName;
        this.APPLICATION_VERSION = applicationVersion;

        xsdObjectFactory = new ObjectFactory();

        installerUdcData = xsdObjectFactory.createInstallerUdcData();
        // These are the lists held by the JAXB object, so anything added to them is part of the
        // marshalled XML.
        productDataList = installerUdcData.getProductData();
        panelDataList = installerUdcData.getPanelData();
    }

    /**
     * Concrete classes call this to add a key value pair.
     *
     * @param key   - usage data collector key
     * @param value - the data you want to store with the key
     */
    @Override
    public void addData(UsageDataCollectorKey key, Object value) {
        // The value for the two ADD keys must be a Map and for GPU info a List of strings, or the
        // cast throws ClassCastException.
        if (UsageDataCollectorKey.PRODUCT_DATA_ADD_PRODUCT_DATA == key) {
            @SuppressWarnings("unchecked")
            Map<UsageDataCollectorKey, Object> mapValue = (Map<UsageDataCollectorKey, Object>) value;
            addProduct(mapValue);
        } else if (UsageDataCollectorKey.PANEL_DATA_ADD_PANEL_DATA == key) {
            @SuppressWarnings("unchecked")
            Map<UsageDataCollectorKey, Object> mapValue = (Map<UsageDataCollectorKey, Object>) value;
            addPanelData(mapValue);
        } else if (UsageDataCollectorKey.SESSION_DATA_GPU_INFO == key) {
            @SuppressWarnings("unchecked")
            List<String> stringsValue = (List<String>) value;
            addGpuInfo(stringsValue);
        } else {
            keyValueMap.put(key, value);
        }
    }

    /**
     * Concrete UDCs can use this method to retrieve entries in the keyValueMap
     * @param key - usage data collector key to look up
     * @return Object value or null if empty
     */
    public Object getData(UsageDataCollectorKey key) {
        return keyValueMap.get(key);
    }

    private void addPanelData(Map<UsageDataCollectorKey, Object> panelData) {
        Object panelNameObject = panelData.get(UsageDataCollectorKey.PANEL_DATA_NAME);
        // Panels are unique by name: a later panel with a name seen since the last clear is dropped
        // whole. A map without PANEL_DATA_NAME throws NullPointerException here.
        if (!panelNames.contains(panelNameObject.toString())) {
            PanelData panelDataInXSD = xsdObjectFactory.createPanelData();
            Set<Entry<UsageDataCollectorKey, Object>> entries = panelData.entrySet();
            for (Entry<UsageDataCollectorKey, Object> entry : entries) {
                // The resource text for each key is the name of the setter to call on the
                // generated object.
                String methodName = resourceRetriever.getResourceText(entry.getKey());
                Object value = entry.getValue();
                try {
                    // The setter is looked up by the value's exact runtime class, so a setter
                    // declared with a supertype or a primitive (say int for an Integer value) is
                    // not found and the pair is only logged.
                    Method method = PANEL_DATA_CLASS.getMethod(methodName, value.getClass());
                    method.invoke(panelDataInXSD, value);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    logInvokeException(methodName, value);
                }
            }
            panelDataList.add(panelDataInXSD);
            // The name is recorded only after the panel is added, so a repeat name inside this
            // panel's own entries cannot block it.
            panelNames.add(panelNameObject.toString());
        }
    }

    private void addProduct(Map<UsageDataCollectorKey, Object> product) {
        ProductData productData = xsdObjectFactory.createProductData();
        Set<Entry<UsageDataCollectorKey, Object>> entries = product.entrySet();
        for (Entry<UsageDataCollectorKey, Object> entry : entries) {
            String methodName = resourceRetriever.getResourceText(entry.getKey());
            Object value = entry.getValue();
            try {
                Method method = PRODUCT_DATA_CLASS.getMethod(methodName, value.getClass());
                method.invoke(productData, value);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                logInvokeException(methodName, value);
            }
        }
        // Products are not deduplicated, unlike panels.
        productDataList.add(productData);
    }

    private void addGpuInfo(List<String> gpuStringList) {
        // Unit numbers restart at 0 on every call, so two calls each produce a unit 0.
        int gpuID = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<GpuInfo> gpuInfoList = installerUdcData.getGpuInfo();
        for (String gpu : gpuStringList) {
            // Each entry must hold at least four fields separated by "%&#": vendor, model, driver
            // version and a yyyy-MM-dd driver date. Fewer fields throw
            // ArrayIndexOutOfBoundsException.
            String[] info = gpu.split(GPU_REGEX);
            GpuInfo gpuInfo = xsdObjectFactory.createGpuInfo();
            // increment gpuID for each recorded GPU
            gpuInfo.setGpuUnit(gpuID++);
            gpuInfo.setGpuVendor(info[0].trim());
            gpuInfo.setGpuModel(info[1].trim());
            gpuInfo.setGpuDriverVer(info[2].trim());
            try {
                Date driverDate = dateFormat.parse(info[3].trim());
                gpuInfo.setGpuDriverDate(driverDate);
            } catch (ParseException e) { }
            gpuInfoList.add(gpuInfo);
        }
    }

    private void logInvokeException(String methodName, Object value) {
        // The message names the setter and the value's type, for example
        // "setName(java.lang.String)".
        logUdcMessage("Error: Could not find method '" + methodName + "(" + value.getClass().getCanonicalName() + ")'");
    }

    /**
     * Use this method when finished with this data.
     *
     * @param key to remove data according to
     */
    public void removeData(UsageDataCollectorKey key) {
        // Clearing products or panels leaves keyValueMap untouched. Any other key removes only its
        // own map entry.
        if (UsageDataCollectorKey.PRODUCT_DATA_CLEAR_PRODUCT_DATA == key) {
            productDataList.clear();
        } else if (UsageDataCollectorKey.PANEL_DATA_CLEAR_PANEL_DATA == key) {
            panelDataList.clear();
            panelNames.clear();
        } else {
            keyValueMap.remove(key);
        }
    }

    /**
     * The session key is stored first because both event builders read it, and the XSD object is
     * filled before it is marshalled into its event. Each call appends to eventList again.
     */
    public void prepareDataForTransmission(String sessionKey) {
        this.sessionKey = sessionKey;
        populateXsdObject();
        addKeyValueEventsToList();
        addXsdEventToList();
    }

    /**
     * Populates the SESSION portion of the install XSD object
     */
    private void populateXsdObject() {
        Set<UsageDataCollectorKey> keys = keyValueMap.keySet();
        for (UsageDataCollectorKey key : keys) {
            String keyText = key.getKeyText();
            // Only "session." keys go into the XML. All other keys become separate events instead.
            if (keyText.startsWith("session.")) {
                String methodName = resourceRetriever.getResourceText(key);
                Object value = keyValueMap.get(key);
                try {
                    Method method = InstallerUdcData.class.getMethod(methodName, value.getClass());
                    method.invoke(installerUdcData, value);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    logInvokeException(methodName, value);
                }
            }
        }
    }

    /**
     * Add keyValues to events list as Event objects
     */
    private void addKeyValueEventsToList() {
        Set<UsageDataCollectorKey> keys = keyValueMap.keySet();
        Date eventDate = new Date();
        for (UsageDataCollectorKey key : keys) {
            String keyText = key.getKeyText();

            /*
                We don't create events for:
                1) data already sent in the xsd installerUdcData
                2) Instrumentation token
            */
            if (!keyText.startsWith("session.")
                    && UsageDataCollectorKey.USAGE_DATA_TOKEN != key) {
                String data = keyValueMap.get(key).toString();
                Event event = createEvent(key, data, sessionKey, eventDate);
                eventList.add(event);
            }
        }
        // Add gpuInfo list to events list
        // TODO make sure this gets added to the XSD event and remove the workaround
        for (String gpu : gpuList) {
            Event event = createEvent(UsageDataCollectorKey.SESSION_DATA_GPU_INFO, gpu, sessionKey, eventDate);
            eventList.add(event);
        }
    }

    /**
     * Create an XSD event with installerUdcData stringified as the eventData
     */
    private void addXsdEventToList() {
        try {
            // The event carries unformatted XML, while the log file gets the pretty-printed form.
            String xmlEvent = marshallXsdObject(false);
            Event xsdEvent = new Event();
            xsdEvent.setEventKey(INSTALL_XML_DATA);
            xsdEvent.setEventData(xmlEvent);
            xsdEvent.setSessionKey(sessionKey);
            xsdEvent.setEventDate(new Date());
            xsdEvent.setApplicationComponent("");
            eventList.add(xsdEvent);
        } catch (JAXBException e) {
            logUdcMessage("Error: " + e.getMessage());
        }
    }

    /**
     * Collective transmit of UDC data
     */
    public void transmitData() {
        // The version sent to the service is the release family, or empty when it is absent.
        // APPLICATION_VERSION only appears in the client string, for example name "X" and version
        // "1" give "X_1".
        String applicationVersion = "";
        // TODO see if we need to set this via a new key
        if (keyValueMap.containsKey(UsageDataCollectorKey.SESSION_DATA_RELEASE_FAMILY)) {
            applicationVersion = keyValueMap.get(UsageDataCollectorKey.SESSION_DATA_RELEASE_FAMILY).toString();
        }
        udcClient.setApplicationVersion(applicationVersion);
        udcClient.setApplicationName(APPLICATION_NAME);
        udcClient.setClientString(APPLICATION_NAME + "_" + APPLICATION_VERSION);
        udcClient.setLocale(Locale.getDefault().toString());
        // A pending ping reads the shared client's end point when it runs, so it goes first.
        if (pingTask != null) {
            try {
                pingTask.get(LOG_EVENTS_TIMEOUT, TimeUnit.SECONDS);
            } catch (TimeoutException | ExecutionException | InterruptedException exception) {
                // The events are sent even when the ping has not ended by then.
            }
        }
        udcClient.setEndPoint(WSEndPoints.getUDCEndPoint());
        // If there is no instrumentation token, we'll use the default token
        // TODO (see UDCClient api) also set a default value if this fails:
        Object token = keyValueMap.get(UsageDataCollectorKey.USAGE_DATA_TOKEN);
        String tokenString;
        if (token == null) {
            // With no token added, the placeholder token is sent.
            tokenString = DEFAULT_TOKEN;
        }
        else {
            tokenString = token.toString();
        }
        udcClient.setToken(tokenString);
        // Disabling events skips only the upload. The log file is still written when a path is
        // set.
        if (disableEvents) {
            appLogger.logMsg("Events service disabled.");
        } else {
            logEvents();
        }
        if (logFileFullPath != null) {
            writeUdcLogFile();
        }
    }

    public void ping() {
        // Send ping if events service is enabled
        if (!disableEvents) {

            udcClient.setClientString(APPLICATION_NAME + "_" + APPLICATION_VERSION);
            // This switches the shared client to the ping endpoint. transmitData waits for the
            // ping, then sets the events endpoint again before it sends.
            udcClient.setEndPoint(WSEndPoints.getUDCPingEndPoint());
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            // The ping runs asynchronously and this method returns at once.
            pingTask = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("UDC Ping");
                    udcClient.ping();
                }
            });
            executorService.shutdown();
        }
    }

    /**
     * Marshalling an XSD object into a string
     * @param formatXML - flag for xml formatting
     * @return the XML string
     * @throws JAXBException if marshalling fails
     */
    private String marshallXsdObject(boolean formatXML) throws JAXBException {
        return new Utils().convertInstallerUdcObjToString(installerUdcData, formatXML);
    }

    private void logEvents() {

        Events events = new Events();
        // The events are copied into the list owned by the Events wrapper that is sent.
        events.getEvent().addAll(eventList);

        // Runs events
        UdcClientTask task = new UdcClientTask(udcClient, events);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        logUdcMessage("Submitting event data.");

        try {
            // Waits at most 15 seconds. The task reports failure by returning an Exception, and
            // null means success.
            Exception exception = executor.submit(task).get(LOG_EVENTS_TIMEOUT, TimeUnit.SECONDS);
            if (exception != null) {
                logUdcMessage("Events exception: " + exception);
            } else {
                logUdcMessage("Event data submitted.");
            }
        } catch (TimeoutException | ExecutionException | InterruptedException exception) {
            logUdcMessage("Events exception: " + exception);
        }
        // shutdown does not interrupt a task that timed out. It may still finish in the
        // background.
        executor.shutdown();
    }

    /**
     * Coalesce data from this udc into a log file with pretty-printed XML
     */
    private void writeUdcLogFile() {

        FileIO io = new FileIO(new FilePermissionsUtil());
        File outputFile = new File(logFileFullPath);
        io.createParentIfNecessary(outputFile);
        // FileOutputStream truncates any existing file at this path.
        try (BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            String xmlString = marshallXsdObject(true);
            buffer.write(xmlString.getBytes(CHARACTER_ENCODING));
            // The key-value lines follow the XML directly, with no separator between them.
            writeKeyValuePairs(buffer);
            buffer.flush();
        } catch (IOException | JAXBException e) {
            logUdcMessage("Error writing udc log file: " + e.getMessage());
        }
    }

    private void writeKeyValuePairs(OutputStream outputStream) throws IOException {
        Set<UsageDataCollectorKey> keys = keyValueMap.keySet();
        for (UsageDataCollectorKey key : keys) {
            String keyText = key.getKeyText();
            // Session keys are skipped because they already appear in the XML written above.
            if (!keyText.startsWith("session.")) {
                String output = resourceRetriever.getResourceText(key) + ":" + keyValueMap.get(key) + "\n";
                outputStream.write(output.getBytes(CHARACTER_ENCODING));
            }
        }

        // Write GPU info
        for (String gpu : gpuList) {
            String output = resourceRetriever.getResourceText(UsageDataCollectorKey.SESSION_DATA_GPU_INFO) +
                    ":" + gpu + "\n";
            outputStream.write(output.getBytes(CHARACTER_ENCODING));
        }

        // Write session key
        String sessionKeyText = "sessionKey:" + sessionKey;
        // The session key line is last and has no trailing newline.
        outputStream.write(sessionKeyText.getBytes(CHARACTER_ENCODING));
    }

    /**
     * Messages, including errors, are logged only when a log file path is set. Otherwise they are
     * dropped.
     */
    private void logUdcMessage(String message) {
        if (logFileFullPath != null) {
            appLogger.logMsg(message);
        }
    }
    /**
     * Create Event object
     * @param key        - UDC usage data key
     * @param data       - value of Data key
     * @param sessionKey - UDC session key
     * @param eventDate  - event date
     * @return Event object
     */
    private Event createEvent(UsageDataCollectorKey key, String data, String sessionKey, Date eventDate) {
        Event event = new Event();
        event.setEventKey(resourceRetriever.getResourceText(key));
        event.setEventData(data);
        event.setSessionKey(sessionKey);
        event.setEventDate(eventDate);
        event.setApplicationComponent("");
        return event;
    }
}
