-- Loads and shows one Vungle interstitial and prints its events.
local ads = require "plugin.cydenia.lib_ads.vungle"
Runtime:addEventListener("VungleEvent", function(e)
    print("VungleEvent: " .. e.type .. " " .. e.status)
    if e.type == "interstitial" and e.status == "loaded" then
        print("show_interstitial: " .. tostring(ads.show_interstitial("P1")))
    end
end)
print("init: " .. tostring(ads.init("app", { "P1", "P2" })))
print("load_interstitial: " .. tostring(ads.load_interstitial("P1")))
