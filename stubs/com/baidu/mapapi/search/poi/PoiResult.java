package com.baidu.mapapi.search.poi;

/**
 * Stand-in for the Baidu search SDK's result of a POI search. Only its type is named (LocationCallBack);
 * nothing searches here.
 */
public class PoiResult {
}
