/*
 * Lists the client applications known to the API, each holding a real app key and id plus a mock
 * key and id. The list methods return each pair as an immutable list in the order real, then mock.
 */
package com.weibo.api;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * AppKeys
 * 数据格式: appKey, appId, appKeyMock, appIdMock
 */

public enum AppKeys {
    QA("2975945008", 119533L,
    		"1538277346", 805L),
    MAPI("3439264077", 6L,
    		"4276789779", 2346451L),
    PC_OLD("3818214747", 174L, 
    		"3526983897",2351416L),
    CAMERA("4090659796", 717L,
    		"942616739", 2351459L),
    REGISTER("445670032", 282L,
    		"3384676377", 2351515L),
    AD("4009338982", 423L,
    		"1596064257", 2351529L),
    HOT("99075054",408L,
    		"1386985106",2351560L),
    ;


    /**
     * Keys are stored as decimal strings, and the Value methods parse them with Long.valueOf, so a
     * non-numeric key would throw NumberFormatException there.
     */
    private String appKey;
    private long appId;
    private String mockAppKey;
    private long mockAppId;

    private AppKeys(String appKey,long appId, String mockAppKey,long mockAppId) {
        this.appKey=appKey;
        this.appId=appId;
        this.mockAppKey=mockAppKey;
        this.mockAppId=mockAppId;
    }


    public List<String> appKeys(){
        // ImmutableList.of rejects null elements, so a null key would throw here.
        return ImmutableList.of(appKey,mockAppKey);
    }
    

    public List<Long> appKeyValues(){
        return ImmutableList.of(Long.valueOf(appKey),Long.valueOf(mockAppKey));
    }
    
    public List<Long> appIds(){
        return ImmutableList.of(appId,mockAppId);
    }
    
    public String getAppKey() {
        return appKey;
    }
    
    public Long getAppKeyValue() {
        return Long.valueOf(appKey);
    }
    
    public long getAppId() {
        return appId;
    }
    
    
    public String getMockAppKey() {
        return mockAppKey;
    }


    public Long getMockAppKeyValue() {
        return Long.valueOf(mockAppKey);
    }
    
    public long getMockAppId() {
        return mockAppId;
    }
    
}
