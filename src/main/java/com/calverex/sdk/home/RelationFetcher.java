/*
 * fetch gets the home's relation data, and mergeInto copies its relation JSON and sort list into
 * the combined payload.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingRelationListDataBean;

/** The home's relation tree and sort data. */
public class RelationFetcher extends HomeFetcher {
    private ThingRelationListDataBean relation;

    public RelationFetcher(HomeRemoteRepository repository, long homeId) {
        super(repository, homeId);
    }

    @Override
    protected void fetch() {
        relation = take(repository.getRelationList(homeId));
    }

    @Override
    protected void mergeInto(ThingListDataBean data) {
        // mergeInto reads relation, so fetch must have stored a non-null result first.
        data.relation = relation.getRelation();
        data.deviceSortResponseBeans = relation.getDeviceSortResponseBeanList();
    }
}
