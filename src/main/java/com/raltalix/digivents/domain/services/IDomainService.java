package com.raltalix.digivents.domain.services;

/**
 * A service of the app's domain, found by its class through Digivents.getService.
 */
public interface IDomainService {
}
