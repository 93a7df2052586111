/*
 * Declares an empty final class that has no fields or methods.
 */
package cn.zenmerel.networkdebug.IoCHub;

public final class IoCHubClientCommActivity$$ExternalSyntheticApiModelOutline0 {}
