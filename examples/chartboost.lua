-- One Chartboost interstitial: prints its events, then shows it once it has loaded.
local cb = require "plugin.cydenia.lib_ads.chartboost"

Runtime:addEventListener("ChartboostEvent", function(e)
    print("ChartboostEvent: status=" .. e.status)
    if e.status == "loaded" then
        print("isLoaded: " .. tostring(cb.isLoaded()))
        print("show: " .. tostring(cb.show()))
    end
end)

print("init: " .. tostring(cb.init("app", "signature")))
cb.SetSDKLogging(true)
print("load: " .. tostring(cb.load()))
