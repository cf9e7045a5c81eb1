package com.selbetra.webframework.servicehandler;

import java.util.HashMap;

import javax.sql.DataSource;

/**
 * This object will be passed to the service methods. This will hold the shared
 * data and objects!
 * <p>
 * sharedObject.datasource() = datasource of the database.
 * sharedObject.accessory = any object
 * </p>
 */
public class ServiceSharedAccessories {
  /**
   * any object to be shared by the services.
   */
  HashMap accessories = new HashMap(5);

  public ServiceSharedAccessories() {
  }

  public DataSource datasource() {
    return ServiceRouter.datasource;
  }

  public void accessory(String key, Object object) {
    accessories.put(key, object);
  }

  public Object accessory(String key) {
    return accessories.get(key);
  }
}
