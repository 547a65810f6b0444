show("test", "test.js loaded");
