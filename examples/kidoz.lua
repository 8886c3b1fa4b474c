-- Loads one Kidoz interstitial and shows it once loaded, printing its KidozEvent events.
local kidoz = require "plugin.cydenia.lib_ads.kidoz"

Runtime:addEventListener("KidozEvent", function(e)
    print("KidozEvent: type=" .. e.type .. " status=" .. e.status .. (e.info and " info=" .. e.info or ""))
    if e.type == "interstitial" and e.status == "loaded" then
        print("show_interstitial: " .. tostring(kidoz.show_interstitial()))
    end
end)

print("init: " .. tostring(kidoz.init("pub", "token")))
print("load_interstitial: " .. tostring(kidoz.load_interstitial()))
