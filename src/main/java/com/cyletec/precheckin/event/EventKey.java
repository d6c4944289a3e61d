/*
 * Plain enum of event names with no fields or methods. BusEvent.postWithParam takes the event name
 * as a String, so a constant reaches the bus only as its name(); renaming a constant changes the
 * string that posters and subscribers must share, and the compiler does not check a mismatched
 * literal.
 */
package com.cyletec.precheckin.event;

/**
 * Names of the events posted on BusEvent.bus; subscribers compare BusObject.getEventName() with
 * name().
 */
public enum EventKey {
    closeFilterDrawer,
    closeVenueDetail,
    createPreCheckIn,
    deleteComment,
    deletePreCheckIn,
    displayVenueMenuItems,
    editPlaceName,
    emptyPreCheckIns,
    filterListAndMap,
    filterVenue,
    finishAddPreCheckInIfPushReceive,
    finishAddPreCheckInMine,
    handleResetUploadForm,
    joinPreCheckIn,
    listPreCheckIns,
    refreshPreCheckInsList,
    refreshPreCheckInsListWhenDelete,
    refreshPreCheckInsMap,
    reloadCurrentPreCheckIn,
    reloadListPreCheckInIfReceivePush,
    reloadListPreCheckInsWhenAdd,
    reloadOldPreCheckIn,
    reloadPlaces,
    selectedPrivateFriend,
    showMapPinsColorIntroduce,
    showPreCheckIns,
    showShareDialogPrecheckin,
    showShareDialogPrecheckinOnMap,
    showTermsOrPolicy,
    toggleListDrawer,
    updateListPreCheckInsIfUsingApp,
    updateTime
}
