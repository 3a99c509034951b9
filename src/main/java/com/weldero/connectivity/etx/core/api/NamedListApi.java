package com.weldero.connectivity.etx.core.api;

import java.util.List;

/**
 * Named lists of values.
 */
public interface NamedListApi {

    List<String> getAllLists();

    List<String> getList(String listName);
}
