"""Remakes the resource files "/0".."/12" into src/main/resources from the tables in tools/."""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import levels
import sheets
import text

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
os.makedirs(out, exist_ok=True)
for module in (sheets, text, levels):
    module.build(out)
