package com.zenlabex.jp.sbrowser4android.ui;

/**
 * Object registered as the "Android" JavaScript interface of every tab. The pages reach native
 * code through sde-smt-fw:// URLs, so it exposes no methods.
 */
public class SdeUiWebViewJsHandler {
}
