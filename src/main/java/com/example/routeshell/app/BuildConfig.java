package com.example.routeshell.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.samplebrand.app";
    public static final String APP_ID = "samplebrand";
    public static final String FLAVOR = "samplebrand";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    public static final String APP_CONFIG_JSON = "{\n  \"flavor\": \"samplebrand\",\n  \"appId\": \"samplebrand\",\n  \"packageName\": \"com.samplebrand.app\",\n  \"displayName\": \"Sample Brand\",\n  \"version\": {\n    \"name\": \"1.0.0\",\n    \"code\": 1\n  },\n  \"shellVersion\": 1,\n  \"allowLegacyCleartext\": false,\n  \"allowedWebHosts\": [\n    \"primary.samplebrand.example\",\n    \"backup.samplebrand.example\"\n  ],\n  \"embeddedRoutes\": [\n    {\n      \"id\": \"primary\",\n      \"baseUrl\": \"https://primary.samplebrand.example/\",\n      \"healthUrl\": \"https://primary.samplebrand.example/\",\n      \"priority\": 10,\n      \"weight\": 100,\n      \"enabled\": true\n    },\n    {\n      \"id\": \"backup\",\n      \"baseUrl\": \"https://backup.samplebrand.example/\",\n      \"healthUrl\": \"https://backup.samplebrand.example/\",\n      \"priority\": 20,\n      \"weight\": 90,\n      \"enabled\": true\n    }\n  ],\n  \"configSources\": [],\n  \"dohProviders\": [],\n  \"dnsTxtNames\": [],\n  \"routePublicKeys\": {},\n  \"bridgeFeatures\": {\n    \"fileUpload\": true,\n    \"downloadFile\": true,\n    \"chooseImage\": true,\n    \"location\": true,\n    \"notifications\": true,\n    \"openExternal\": true,\n    \"clearCache\": true,\n    \"routeReselect\": true\n  },\n  \"diagnosticsEndpoint\": null,\n  \"signingEnv\": {\n    \"storeFileEnv\": \"SAMPLEBRAND_KEYSTORE_FILE\",\n    \"storePasswordEnv\": \"SAMPLEBRAND_KEYSTORE_PASSWORD\",\n    \"keyAliasEnv\": \"SAMPLEBRAND_KEY_ALIAS\",\n    \"keyPasswordEnv\": \"SAMPLEBRAND_KEY_PASSWORD\"\n  }\n}\n";
}
