-- Loads and shows one StartApp interstitial and prints its events.
local ads = require "plugin.cydenia.lib_ads.startapp"
Runtime:addEventListener("StartAppEvent", function(e)
    print("StartAppEvent: " .. e.type .. " " .. e.status)
    if e.type == "interstitial" and e.status == "loaded" then
        print("show_interstitial: " .. tostring(ads.show_interstitial()))
    end
end)
print("init: " .. tostring(ads.init("app")))
print("load_interstitial: " .. tostring(ads.load_interstitial()))
