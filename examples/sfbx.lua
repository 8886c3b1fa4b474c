-- Plays the game's part for the consent plug-in: init, then the cmp_event results.
local sfbx = require "plugin.cydenia.sfbx"

Runtime:addEventListener("cmp_event", function(e)
    print("cmp_event: provider=" .. e.provider .. " action=" .. e.action .. " result=" .. e.result
        .. " consent_given=" .. e.consent_given .. " info=" .. tostring(e.info) .. " error=" .. tostring(e.error))
end)

print("consent_given before init: " .. tostring(sfbx.consent_given()))
print("init(\"\"): " .. tostring(sfbx.init("")))
print("init(\"app-key\"): " .. tostring(sfbx.init("app-key")))
