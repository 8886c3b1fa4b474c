-- One AdColony interstitial: prints its events, then shows it once it has loaded.
local ads = require "plugin.cydenia.lib_ads.adcolony"

Runtime:addEventListener("AdColonyEvent", function(e)
    print("AdColonyEvent: type=" .. e.type .. " status=" .. e.status .. (e.info and " info=" .. e.info or ""))
    if e.type == "interstitial" and e.status == "loaded" then
        print("is_interstitial_loaded: " .. tostring(ads.is_interstitial_loaded()))
        print("show_interstitial: " .. tostring(ads.show_interstitial()))
    end
end)

print("init: " .. tostring(ads.init("app", { "z1", "z2" })))
ads.set_test_mode(true)
ads.load_interstitial("z1")
