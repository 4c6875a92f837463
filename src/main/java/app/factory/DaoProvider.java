/*
 * Supplies Store instances by handing each request to DaoStore.create.
 */
package app.factory;

import store.Request;
import store.Store;

public class DaoProvider implements Store.Provider {

    @Override
    public Store create(Request request) {
        return DaoStore.create(request);
    }
}
