/*
 * Declares an empty final class with no fields or methods.
 */
package com.zenlabex.jp.sde4sd.commons.deeplink;

public final class DeepLinkParam$$ExternalSyntheticBackport0 {}
