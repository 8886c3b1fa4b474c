-- Plays the game's part for the Mobvista plug-in: one interstitial, shown once it has loaded.
local ads = require "plugin.cydenia.lib_ads.mobvista"

Runtime:addEventListener("MobvistaEvent", function(e)
    print("MobvistaEvent: type=" .. e.type .. " status=" .. e.status)
    if e.status == "loaded" then
        ads.show_interstitial()
    end
end)
print("init: " .. tostring(ads.init("app", "key")))
ads.load_interstitial("unit")
