package com.brivitra.patientengagement.core.component;

/**
 * Base of the public APIs that components register with {@link ComponentAPIProvider} so that other
 * components can reach them by {@link ComponentAPIKey}.
 */
public interface IComponentAPI {
}
