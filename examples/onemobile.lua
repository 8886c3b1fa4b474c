-- Plays the game's part for the ONE by AOL (Millennial Media) plug-in: one interstitial, shown once it has loaded.
local ads = require "plugin.cydenia.lib_ads.onemobile"

Runtime:addEventListener("OnemobileEvent", function(e)
    print("OnemobileEvent: type=" .. e.type .. " status=" .. e.status)
    if e.status == "loaded" then
        ads.show_interstitial()
    end
end)
ads.SetCoppaMode(false)
print("init: " .. tostring(ads.init("site")))
ads.load_interstitial(nil, "placement")
