/*
 * Builds each domain service once, in the constructor, and keeps it in a map keyed by its class;
 * SocialWallService is the only one registered.
 */
package com.raltalix.digivents.domain.services;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.data.socialwall.SocialWallService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the app's domain services once and finds them by class.
 */
public class DomainServiceFactory {
    private final Map<Class<?>, IDomainService> services = new LinkedHashMap<>();

    public DomainServiceFactory(Digivents app) {
        services.put(SocialWallService.class, new SocialWallService(app));
    }

    public <T> T getDomainService(Class<T> serviceClass) {
        // An unregistered class gives null; cast fails only if the stored service is not of that
        // class.
        return serviceClass.cast(services.get(serviceClass));
    }

    /**
     * The map is a LinkedHashMap, so the collection keeps registration order.
     */
    public Collection<IDomainService> getDomainServiceList() {
        return services.values();
    }
}
