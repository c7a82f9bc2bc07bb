package com.evrivik.device.bcr.javapos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named by jpos.xml: the JavaPOS config loader creates the service through it and hands it its entry.
 */
public class BCRCashChangerServiceFactory implements JposServiceInstanceFactory {

    /**
     * The logical name is not used; the service gets everything it needs from the jpos.xml entry
     * set here.
     */
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        BCRCashChangerService service = new BCRCashChangerService();
        service.setJposEntry(entry);
        return service;
    }
}
