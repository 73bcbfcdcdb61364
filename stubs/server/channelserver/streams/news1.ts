sample stream news1.ts: the stand-in player reads these bytes and decodes nothing
