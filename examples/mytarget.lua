-- Plays the game's part for the myTarget plug-in: one interstitial, shown once it has loaded.
local ads = require "plugin.cydenia.lib_ads.mytarget"

Runtime:addEventListener("MyTargetEvent", function(e)
    print("MyTargetEvent: type=" .. e.type .. " status=" .. e.status)
    if e.status == "loaded" then
        print("show_interstitial: " .. tostring(ads.show_interstitial()))
    end
end)
print("init: " .. tostring(ads.init()))
ads.load_interstitial("123")
